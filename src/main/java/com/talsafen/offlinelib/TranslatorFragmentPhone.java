/*
 * Phone layout of the translator screen. It controls which card, source or result, sits in front,
 * and slides two toolbars up out of view as the main scroll view scrolls. It switches the result
 * panel to full screen when the device is turned sideways, and it recolors the direction toolbar
 * for highlighted mode. The orientation listener is built in onCreate, then enabled or disabled by
 * onResume, onPause and onHiddenChanged, which share _hiddenState. The scroll callbacks update
 * mToolbarOffset and mToolbarMainOffset, clamp them with clipToolbarOffset and apply them with
 * onMoved.
 */
package com.talsafen.offlinelib;

import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;

import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.Slid;

public class TranslatorFragmentPhone extends TranslatorFragment
	{
	private static final int SENSOR_DELAY = 500 * 1000;
	/**
	 * Last orientation class seen by the listener: -1 before any known reading, then 0 for upright
	 * and 1 for sideways; only a change of this value can trigger full screen.
	 */
	int m_nOrientation = -1;

//region Fields

	private static final int FROM_RADS_TO_DEGS = -57;

	/**
	 * Upward shift in pixels of the translation toolbar layout, clamped by clipToolbarOffset to 0
	 * through twice the toolbar height.
	 */
	protected int mToolbarOffset = 0;
	/**
	 * Upward shift in pixels of the activity's main toolbar, clamped to 0 through one toolbar
	 * height.
	 */
	protected int mToolbarMainOffset = 0;
	OrientationEventListener mOrientationListener;
	/**
	 * Set by onHiddenChanged so that onResume does not re-enable the orientation listener while
	 * the fragment is hidden.
	 */
	boolean _hiddenState = false;

//endregion

//region Override methods

	@Override protected void onSetActiveCard(ActiveCard newActiveCard)
		{
			// The result layout belongs to the target card and layoutSrc to the source card.
			View newActiveCardLayout = findViewById(newActiveCard == ActiveCard.Trg ? R.id.layoutResult : R.id.layoutSrc);

			if (newActiveCard == ActiveCard.Trg)
				{
					newActiveCardLayout.setVisibility(View.VISIBLE);

					// When the result becomes active, the soft keyboard is dismissed through the
					// focused view's window token; with nothing focused there is no token, so the
					// call is skipped.
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
					if (getActivity().getCurrentFocus() != null)
						imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				}

			// bringToFront reorders drawing within the parent, so for the source card the FAB
			// layout is raised afterwards to stay above it.
			newActiveCardLayout.bringToFront();

			// The inactive card drops to 4dp elevation and the active card rises to 8dp, so the
			// active one casts the larger shadow.
			if (newActiveCard == ActiveCard.Src)
				findViewById(R.id.layoutFab).bringToFront();

			((CardView)findViewById(newActiveCard == ActiveCard.Trg ? R.id.cvSrc : R.id.cvTrg)).setCardElevation(Dip2Pixels(4));
			((CardView)findViewById(newActiveCard == ActiveCard.Trg ? R.id.cvTrg : R.id.cvSrc)).setCardElevation(Dip2Pixels(8));

		}

	@Override public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			mOrientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL)
				{
					@Override
					public void onOrientationChanged(int orientation)
						{
							// The listener reports an unknown orientation when the device lies
							// flat; that reading leaves the stored state untouched.
							if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
								return;
							int newOrientation = m_nOrientation;
							// 1 - device turned sideways, 0 - held upright
							if ((orientation < 300 && orientation > 60) && ((orientation < 120) || (orientation > 240)))
								{
									if (((orientation > 240) && (orientation < 300)) || ((orientation > 60) && (orientation < 120)))
										newOrientation = 1;
								}
							else
								newOrientation = 0;
							// Acting only on a change stops full screen from being re-applied on
							// every sensor event while the device stays sideways.
							if (m_nOrientation != newOrientation)
								{
									m_nOrientation = newOrientation;
									if (m_nOrientation == 1)
										{
											// Full screen is entered only when the result is
											// shown, it is not a word translation, the flag allows
											// it and the system auto-rotate setting is on. Turning
											// back upright does not leave full screen here.
											if (isTranslationVisible() && !isWordTranslation())
												if (_orinetationListenerEnabled && Settings.System.getInt(getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
													ToggleTrgFullScreen(true);
										}
								}
						}
				};
			// On devices without a usable sensor the listener stays disabled.
			if (mOrientationListener.canDetectOrientation())
				mOrientationListener.enable();
			else
				mOrientationListener.disable();
		}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
		}

	/**
	 * Removing the edit text also hides the result panel.
	 */
	@Override public void onEditTextRemove(View vActiveView)
		{
			super.onEditTextRemove(vActiveView);
			View vResLayout = findViewById(R.id.layoutResult);
			if (vResLayout != null)
				vResLayout.setVisibility(View.GONE);
		}

	@Override public void onStart()
		{
			super.onStart();


		}

	@Override public void onStop()
		{
			super.onStop();
		}

	@Override public void onTranslateResult(final String strOrig,
	                                        final String strTrans,
	                                        final boolean bWritten,
	                                        final boolean bSpoken,
	                                        final boolean bBookmarked)
		{
			// After the base class handles the result, the hosting activity is told that a
			// translation happened.
			super.onTranslateResult(strOrig, strTrans, bWritten, bSpoken, bBookmarked);

			((PMTProjActivityBase)getActivity()).onTranslate();


		}

	@Override public void setEditTextMaxLines()
		{

			// The two-line limit applies only when the activity's isMWMode returns true. Any
			// exception from the lookup, such as a missing root view, is swallowed and the line
			// count is left as is.
			if (!((PMTProjActivityBase)getActivity()).isMWMode())
				return;

			try
				{
					EditText editText = (EditText)getView().findViewById(R.id.edText);
					if (editText != null)
						editText.setMaxLines(2);
				}
			catch (Exception e)
				{
				}
		}

	@Override protected void setActionMode(ActionMode actionMode)
		{
			// Returning on an unchanged mode avoids repeating the scroll and the recoloring.
			if (mActionMode == actionMode)
				return;
			mActionMode = actionMode;

			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarTrans);
			ImageView ivSwap = (ImageView)findViewById(R.id.imageSwap);

			int toolbarBgColor = 0;
			int toolbarFgColor = 0;
			int spinersBgColor = 0;
			if (mActionMode == ActionMode.Highlighted)
				{
					toolbarBgColor = R.color.dir_toolbar_active_background_color;
					toolbarFgColor = R.color.dir_toolbar_active_text_color;
					spinersBgColor = R.color.dir_toolbar_active_background_color;

					// The scroll is posted so it runs after pending layout, moving the content by
					// one toolbar height; it is limited to API 11 and up, where the scroll view is
					// a ScrollViewEx.
					if (Build.VERSION.SDK_INT >= 11)
						{
							ScrollViewEx scrollView = (ScrollViewEx)findViewById(R.id.scrollMain);
							scrollView.post(new Runnable()
								{
									@Override public void run()
										{
											((ScrollViewEx)findViewById(R.id.scrollMain)).smoothScrollTo(0, getTbHeight());
										}
								});
						}
					if (ivSwap != null)
						ivSwap.setImageResource(R.drawable.reverse2_active);
				}

			else if (mActionMode == ActionMode.Normal)
				{
					toolbarBgColor = R.color.dir_toolbar_background_color;
					toolbarFgColor = R.color.dir_toolbar_text_color;
					spinersBgColor = R.color.dir_toolbar_background_color;
					if (ivSwap != null)
						ivSwap.setImageResource(R.drawable.reverse2);
				}

			toolbar.setBackgroundColor(getResources().getColor(toolbarBgColor));

			toolbar.setTitleTextColor(getResources().getColor(toolbarFgColor));
			setSpinnersBgColor(spinersBgColor);
			setSpinnersTextColor(toolbarFgColor);

			setSpinnersButtonColor(toolbarFgColor);

		}

	@Override public void onInitUI(Bundle savedInstanceState)
		{
			super.onInitUI(savedInstanceState);

			// The touch listener feeds events to the gesture detector and returns false, so the
			// view still processes the touch normally.
			View scrollContent = findViewById(R.id.scrollContent);
			if (scrollContent != null)
				scrollContent.setOnTouchListener(new View.OnTouchListener()
					{
						@Override public boolean onTouch(View v, MotionEvent event)
							{
								mGestDetector.onTouchEvent(event);
								return false;
							}
					});

			final View toolbarLayout = findViewById(R.id.toolbarLayout);
			toolbarLayout.bringToFront();

			final View sv = findViewById(R.id.scrollMain);

			// One-shot layout pass: the scroll child gets a minimum height of the root height plus
			// the toolbar height plus 1, so the content can always scroll past the toolbar. For
			// example, a root of 1000 with a 56 toolbar gives 1057. The listener then removes
			// itself, using the pre-API-16 method name where needed.
			sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override public void onGlobalLayout()
						{
							final View rootTransLayout = findViewById(R.id.rootTransLayout);
							if (rootTransLayout == null)
								return;

							int i = rootTransLayout.getHeight();
							i += getTbHeight() + 1;
							if (Build.VERSION.SDK_INT > 10)
								((ScrollViewEx)sv).getChildAt(0).setMinimumHeight(i);
							if (Build.VERSION.SDK_INT < 16)
								sv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							else
								sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
				});

			final Toolbar mainToolbar = ((DrawerMenuActivity)getActivity()).getMainToolbar();
			mainToolbar.bringToFront();

			// Both branches route scroll events to onScrollChanged; they differ only in which
			// scroll view class the layout supplies for the API level.
			if (Build.VERSION.SDK_INT <= 10) //onScrollChanged not supported
				{
					((ScrollViewExV9)sv).setScrollChanged(new ScrollViewExV9.OnScrollChanged()
						{

							@Override public void onScrollY(int t, int oldt)
								{
									onScrollChanged(t, oldt, sv, mainToolbar, toolbarLayout);
								}
						});
				}
			else
				{

					((ScrollViewEx)sv).setScrollChanged(new ScrollViewEx.OnScrollChanged()
						{
							@Override public void onScrollY(int t, int oldt)
								{
									onScrollChanged(t, oldt, sv, mainToolbar, toolbarLayout);
								}
						});
				}

			((PMTProjActivityBase)getActivity()).onInitUI();
		}

	@Override protected boolean isNeedWebViewScroll()
		{
			return false;
		}

	@Override public void onResume()
		{
			super.onResume();
			// The listener is re-enabled only if the sensor works and the fragment is not hidden.
			if ((mOrientationListener != null) && mOrientationListener.canDetectOrientation() && !_hiddenState)
				{
					mOrientationListener.enable();
				}
		}

	@Override protected void updatePhoto(int nLangId)
		{
			if (ibPhoto != null)
				{
					// The photo layout and button are shown only when photo input is supported and
					// also supported for the given language.
					if (findViewById(R.id.photoLayout) != null)
						findViewById(R.id.photoLayout).setVisibility(isPhotoSupported() && isPhotoLangSupported(Slid.FromId(nLangId)) ? View.VISIBLE : View.GONE);
					ibPhoto.setVisibility(isPhotoSupported() && isPhotoLangSupported(Slid.FromId(nLangId)) ? View.VISIBLE : View.GONE);
				}
		}

	@Override public void onPause()
		{
			super.onPause();
			if (mOrientationListener != null)
				mOrientationListener.disable();
		}

	@Override public void onHiddenChanged(boolean hidden)
		{
			super.onHiddenChanged(hidden);
			_hiddenState = hidden;
			// Unhiding re-enables the listener only when orientation can be detected; hiding
			// always disables it.
			if (mOrientationListener != null)
				if (!hidden && mOrientationListener.canDetectOrientation())
					mOrientationListener.enable();
				else if (hidden)
					mOrientationListener.disable();
		}

	@Override public void onAppConnected()
		{

		}

	@Override protected void updateTranslation(HistoryElement histItem)
		{
			super.updateTranslation(histItem);
			// Showing a history item makes the result panel visible again.
			View vTrans = findViewById(R.id.layoutResult);
			if (vTrans != null)
				vTrans.setVisibility(View.VISIBLE);
		}

//endregion

//region Panda methods

	@Override protected ToolbarSpinnerAdapter CreateSrcSpinnerAdapter()
		{
			// With long direction names a plain ToolbarSpinnerAdapter is used, otherwise
			// ToolbarDirSpinnerAdapter; the target spinner below follows the same rule.
			if (((PMTProjActivityBase)getActivity()).isLongDirName())
				return new ToolbarSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
			else
				return new ToolbarDirSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
		}

	@Override protected ToolbarSpinnerAdapter CreateTopicsSpinnerAdapter()
		{
			return new ToolbarTopicsSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
		}

	@Override protected ToolbarSpinnerAdapter CreateTrgSpinnerAdapter()
		{
			if (((PMTProjActivityBase)getActivity()).isLongDirName())
				return new ToolbarSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
			else
				return new ToolbarDirSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
		}

	@Override protected int getSourceViewBgColor()
		{
			return R.color.translation_fragment_edittext_color;
		}

	@Override protected int getTargetViewBgColor()
		{
			return R.color.translation_fragment_result_color;
		}

	@Override protected Spinner getSpinnerInDir()
		{
			// Each call attaches a click handler to the arrow image that opens the spinner's
			// popup. The spinner itself is returned and may be null if the layout lacks it; the
			// out-direction and topics getters work the same way.
			ImageView moreBtn = (ImageView)findViewById(R.id.buttonSpinerInDir);
			if (moreBtn != null)
				{
					moreBtn.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
								{
									Spinner sp = (Spinner)findViewById(R.id.spinnerInDir);
									sp.performClick();
								}
						});
				}
			return (Spinner)findViewById(R.id.spinnerInDir);
		}

	@Override protected Spinner getSpinnerOutDir()
		{
			ImageView moreBtn = (ImageView)findViewById(R.id.buttonSpinerOutDir);
			if (moreBtn != null)
				{
					moreBtn.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
								{
									Spinner sp = (Spinner)findViewById(R.id.spinnerOutDir);
									sp.performClick();
								}
						});
				}
			return (Spinner)findViewById(R.id.spinnerOutDir);
		}

	@Override protected Spinner getSpinnerTopics()
		{
			ImageView moreBtn = (ImageView)findViewById(R.id.buttonSpinerTpl);
			if (moreBtn != null)
				{
					moreBtn.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
								{
									Spinner sp = (Spinner)findViewById(R.id.spinnerTpl);
									sp.performClick();
								}
						});
				}
			return (Spinner)findViewById(R.id.spinnerTpl);
		}

	@Override protected ImageButton getSwapButton()
		{
			// The swap button, when present, is wired to onSwapDirection and returned.
			ImageButton btn = (ImageButton)findViewById(R.id.imageSwap);
			if (btn != null)
				{
					btn.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
								{
									onSwapDirection(v);
								}
						});
				}
			return btn;
		}

	protected boolean isTranslationVisible()
		{
			// Only VISIBLE counts as shown; INVISIBLE and GONE both count as not shown.
			return findViewById(R.id.layoutResult).getVisibility() == View.VISIBLE;
		}

	@Override protected boolean isTrgFullScreen()
		{
			RelativeLayout.LayoutParams prms = (RelativeLayout.LayoutParams)findViewById(R.id.layoutResult).getLayoutParams();
			// Index 10 of the rules array is RelativeLayout.ALIGN_PARENT_TOP, which
			// setTrgFullScreen(true) adds and false clears with 0. A rules array too short to hold
			// it is reported as full screen.
			return prms.getRules().length > 10 ? prms.getRules()[10] != 0 : true;
		}

	@Override
	protected void setTrgFullScreen(boolean val)
		{
			View layoutResult = findViewById(R.id.layoutResult);
			RelativeLayout.LayoutParams prms = (RelativeLayout.LayoutParams)layoutResult.getLayoutParams();

			Toolbar tbTrans = (Toolbar)findViewById(R.id.toolbarTrans);
			// Full screen drops the margins, pins the result to both parent edges, and hides the
			// translation toolbar and the action bar.
			if (val)
				{
					prms.setMargins(0, 0, 0, 0);
					prms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					prms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

					tbTrans.setVisibility(View.GONE);
					((DrawerMenuActivity)getActivity()).getSupportActionBar().hide();

					layoutResult.setLayoutParams(prms);
				}
			else
				{
					// Passing 0 as the anchor removes each rule, and the top margin from the
					// dimension resource puts the result back below the source.
					prms.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
					prms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					prms.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.translation_fragment_trg_offset), 0, 0);
					layoutResult.setLayoutParams(prms);

					tbTrans.setVisibility(View.VISIBLE);
					// In Highlighted mode the action bar is not shown again here.
					if (mActionMode != ActionMode.Highlighted)
						((DrawerMenuActivity)getActivity()).getSupportActionBar().show();
				}
			ImageView ibShowRes = (ImageView)findViewById(R.id.ibShowTrans);
			// The icon shows collapse while full screen and show otherwise.
			ibShowRes.setImageResource(val ? R.drawable.result_collapse : R.drawable.result_show);
		}

	@Override
	protected void startTutorial()
		{
			((PMTProjActivityBase)getActivity()).startTutorial();
    	}

//endregion

//region Custom methods

	private void onScrollChanged(final int y, final int oldy, final View sv, final View mainToolbar, final View toolbarLayout)
		{
			final int toolbarHeight = getTbHeight();

			// dy is positive when scrolling down, meaning the content moves up. Offsets are
			// clamped first, so any overshoot from the previous event is corrected before use.
			int dy = (y - oldy);

			Log.d("promt", String.format("OnScrollChanged-  y: %d, oldy: %d, dy: %d, offset:%d, mainoffse:%d", y, oldy, dy, mToolbarOffset, mToolbarMainOffset));

			clipToolbarOffset(y, dy);

			// Below API 11, translationY cannot move the toolbars, so offsets are tracked but not
			// applied.
			if (Build.VERSION.SDK_INT < 11)
				return;

			// The offsets applied here are the ones from the previous event, so the toolbars lag
			// one event unless one of the snap branches below applies the new values.
			onMoved(toolbarLayout, mToolbarOffset);
			onMoved(mainToolbar, mToolbarMainOffset);

			if (dy > 0) //scroll down
				{
					// The limits are checked before adding, so an offset can overshoot by one
					// step; with a 56 toolbar, a main offset of 50 plus a dy of 20 becomes 70 and
					// is clipped to 56 on the next call.
					if (mToolbarMainOffset < toolbarHeight)
						mToolbarMainOffset += dy;
					if (mToolbarOffset < toolbarHeight * 2)
						mToolbarOffset += dy;
				}
			else//scroll up
				{
					// Scrolling up first brings back the translation toolbar only, lowering its
					// offset without going below one toolbar height. For example, 112 with a dy of
					// -30 gives 82, and 60 with -30 becomes 56. The main toolbar only starts
					// returning once the content is within three toolbar heights of the top.
					if (mToolbarOffset > toolbarHeight)
						{
							mToolbarOffset += dy;
							if (mToolbarOffset < toolbarHeight)
								mToolbarOffset = toolbarHeight;
						}
					else
						{
							if (y <= toolbarHeight * 3)
								{
									if (mToolbarMainOffset > 0)
										mToolbarMainOffset += dy;
									if (mToolbarOffset > 0)
										mToolbarOffset += dy;
								}
						}
					// Within half a toolbar height of the top, both toolbars snap fully into view
					// at once.
					if (y < toolbarHeight / 2)
						{
							mToolbarMainOffset = 0;
							mToolbarOffset = 0;
							onMoved(toolbarLayout, mToolbarOffset);
							onMoved(mainToolbar, mToolbarMainOffset);
						}
				}
			// At the bottom edge, where no further downward scroll is possible, or at the very
			// top, the new offsets are clamped and applied right away instead of waiting for the
			// next event.
			if (!ViewCompat.canScrollVertically(sv, 1) || (y == 0))
				{
					clipToolbarOffset(y, dy);
					onMoved(toolbarLayout, mToolbarOffset);
					onMoved(mainToolbar, mToolbarMainOffset);
				}
		}

	private int getTbHeight()
		{
			View vToolbarLayout = findViewById(R.id.toolbarLayout);
			// This is 0 until the toolbar layout has been measured, which collapses all the offset
			// limits to 0.
			int toolbarHeight = vToolbarLayout.getHeight();
			return toolbarHeight;
		}

	private void clipToolbarOffset(int y, int dy)
		{
			// This keeps the main offset within 0 to h and the toolbar offset within 0 to 2h,
			// where h is the current toolbar height; y and dy do not affect the result.
			int toolbarHeight = getTbHeight();

			if (mToolbarMainOffset > toolbarHeight)
				mToolbarMainOffset = toolbarHeight;
			else if (mToolbarMainOffset < 0)
				mToolbarMainOffset = 0;

			if (mToolbarOffset > toolbarHeight * 2)
				mToolbarOffset = toolbarHeight * 2;
			else if (mToolbarOffset < 0)
				mToolbarOffset = 0;
		}

	private void clipToolbarOffsetOld(int y, int dy)
		{
			if (y == 0)
				mToolbarOffset = 0;

			if (mToolbarOffset > 0 && mToolbarOffset < getTbHeight() / 3 && dy < 0)
				mToolbarOffset = 0;

			if (mToolbarOffset > getTbHeight() * 2)
				mToolbarOffset = getTbHeight() * 2;
			else if (mToolbarOffset < 0)
				mToolbarOffset = 0;

			if (mToolbarMainOffset < 0)
				mToolbarMainOffset = 0;
		}

	private boolean isScrollAvailable()
		{
			ScrollViewEx sc = (ScrollViewEx)findViewById(R.id.scrollMain);
			View child = (LinearLayout)findViewById(R.id.scrollContent);
			int scCHeight = sc.getHeight();
			int childHeight = child.getHeight() + sc.getPaddingTop() + sc.getPaddingBottom();
			return scCHeight < childHeight;
		}

	private boolean isScrollWithTBAvailable()
		{
			ScrollViewEx sc = (ScrollViewEx)findViewById(R.id.scrollMain);
			View child = (LinearLayout)findViewById(R.id.scrollContent);
			int scCHeight = sc.getHeight();
			int childHeight = child.getHeight() + sc.getPaddingTop() + sc.getPaddingBottom() - getTbHeight();
			return scCHeight < childHeight;
		}

	private void updateToolbarsScroll()
		{
		}

	private void onMoved(View view, int offset)
		{
			// A negative translation moves the view up by offset pixels without changing its
			// layout position.
			ViewCompat.setTranslationY(view, -offset);
		}

	/**
	 * textColor is a color resource id. SRC_ATOP keeps each arrow's shape and alpha while
	 * replacing its color.
	 */
	private void setSpinnersButtonColor(int textColor)
		{
			ImageView ivTpl = (ImageView)findViewById(R.id.buttonSpinerTpl);
			if(ivTpl != null)
				ivTpl.setColorFilter(getActivity().getResources().getColor(textColor), android.graphics.PorterDuff.Mode.SRC_ATOP);

			ImageView ivInDir = (ImageView)findViewById(R.id.buttonSpinerInDir);
			if(ivInDir != null)
				ivInDir.setColorFilter(getActivity().getResources().getColor(textColor), android.graphics.PorterDuff.Mode.SRC_ATOP);

			ImageView ivOutDir = (ImageView)findViewById(R.id.buttonSpinerOutDir);
			if(ivOutDir != null)
				ivOutDir.setColorFilter(getActivity().getResources().getColor(textColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
		}

	protected void updateDirToolbarColor(boolean active)
		{
			// The argument is inverted relative to the color names: false applies the
			// dir_toolbar_active colors and the reverse2_active icon, and true restores the normal
			// set.
			if(mbMainTbActive == active)
				return;
			mbMainTbActive = active;

			int toolbarBgColor = 0;
			int toolbarFgColor = 0;
			int spinersBgColor = 0;
			int swapImg = 0;
			if (!active)
				{
					toolbarBgColor = R.color.dir_toolbar_active_background_color;
					toolbarFgColor = R.color.dir_toolbar_active_text_color;
					spinersBgColor = R.color.dir_toolbar_active_background_color;
					swapImg = R.drawable.reverse2_active;
				}
			else
				{
					toolbarBgColor = R.color.dir_toolbar_background_color;
					toolbarFgColor = R.color.dir_toolbar_text_color;
					spinersBgColor = R.color.dir_toolbar_background_color;
					swapImg = R.drawable.reverse2;
				}
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarTrans);
			ImageView ivSwap = (ImageView)findViewById(R.id.imageSwap);
			if(ivSwap != null)
				ivSwap.setImageResource(swapImg);
			if (toolbar != null)
				{
					toolbar.setBackgroundColor(getResources().getColor(toolbarBgColor));
					toolbar.setTitleTextColor(getResources().getColor(toolbarFgColor));
				}
			setSpinnersBgColor(spinersBgColor);
			setSpinnersTextColor(toolbarFgColor);

			setSpinnersButtonColor(toolbarFgColor);
		}

	/**
	 * Starts true, so a first call with true returns without recoloring.
	 */
	private boolean mbMainTbActive = true;


}
