/*
 * Shows one language pack, chosen by index pos, with rows for its directions, phrasebooks, two OCR
 * parts and dictionary, each row carrying an install/update/delete/cancel button or a selection
 * checkbox, plus size totals, a low-space warning and a progress panel. onInitUI must run first,
 * because it binds the views, wires the listeners and creates runnableUpdateUI. updateData(int)
 * then stores the index and starts a low-priority thread that reads the pack from
 * LanguagePackHelper, works out button resources, flags and sizes into fields, and posts a
 * UI-thread pass that applies them; both passes hold _updateLock. Part buttons either open the
 * premium screen or run LanguagePackHelper.startAction on a worker thread and refresh afterwards,
 * checkbox clicks write selections back to the pack, and updateProgress drives the progress bar
 * for the pack shown.
 */
package com.talsafen.content;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.ILanguagePack.ETask;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.promtservicelib.PMTUtils;

import java.net.UnknownHostException;

public class DetailsFragment extends BaseFragment {
	/**
	 * The three display modes that visibleState switches between: loading, no connection, and the
	 * filled-in details.
	 */
	enum ELayoutState {Search, NoInternet, Details};
	
	/**
	 * Per-part button state that the worker pass writes and the UI pass reads. A ResBgrd field
	 * holds a drawable id, or -1 when the part's state is None; the UI pass checks for a value
	 * above 0 before filling that row.
	 */
	int dtBtnResBgrd, dtBtnResTxt, dtBtnTextColor;
	boolean dtBtnEnable, cboxEnable, labelLittleSpaceVisible;
	
	int pbBtnResBgrd, pbBtnResTxt, pbBtnTextColor;
	boolean pbBtnEnable;

	int edBtnResBgrd, edBtnResTxt, edBtnTextColor;	
	boolean edBtnEnable;

	int ocr1BtnResBgrd, ocr1BtnResTxt, ocr1BtnTextColor;
	boolean ocr1BtnEnable;

	int ocr2BtnResBgrd, ocr2BtnResTxt, ocr2BtnTextColor;
	boolean ocr2BtnEnable;

	/**
	 * actionBtnVisible starts false on every pass, and contBtnVisible picks the mode: true shows
	 * per-part buttons, false shows checkboxes with download sizes.
	 */
	int actionBtnTextColor;	
	boolean actionBtnVisible, contBtnVisible, actionBtnEnable;
	boolean infoAllZipSizeVisible;

	/**
	 * actionBtnResTxt stays -1 unless the pack is Downloading or Updating, where it becomes the
	 * cancel string; the UI pass compares it with that string to decide whether the progress panel
	 * shows.
	 */
	int actionBtnResBkd, actionBtnResTxt;
	/**
	 * allSize adds the unpacked size of installed parts, and of selected parts in checkbox mode,
	 * and is compared with getFreeSpaceMb(); allZipSize is the download total, starting from the
	 * directions archive size.
	 */
	float allSize, allZipSize;
	
	// update ui variables
	private int progressPos = -1;
	/**
	 * Index of the pack shown, passed to LanguagePackHelper.getLanguagePack and stamped as a tag
	 * on every button so the click handlers know which pack to act on; it stays -1 until
	 * updateData(int) sets it.
	 */
	private int pos = -1;
	/**
	 * push_up slides the progress panel in and records progressPos when it ends; push_down slides
	 * it out and leaves it INVISIBLE.
	 */
	private Animation animPushDown;
	private Animation animPushUp;

	private ScrollView scroll;
	private ProgressBar progress;
	private ProgressBar pbUpdate;
	private View layoutProgress;
	private View layoutDetails;
	private View layoutDirections;
	private View layoutPhrasebooks;
	private View layoutDictionaries;
	private View layoutDt;
	private View layoutOcr1;
	private View layoutOcr2;

	private TextView labelNamePb;
	private TextView labelDirDescr;
	private TextView labelNameDt;
	private TextView labelNameEd;
	private TextView labelNameOcr1;
	private TextView labelNameOcr2;
	private TextView labelStatusInfo;
	private TextView labelDescrDt;
	private TextView labelDescrPb;
	private TextView labelDescrEd;
	private TextView labelDescrOcr1;
	private TextView labelDescrOcr2;
	private TextView labelZipSizeDt;
	private TextView labelZipSizePb;
	private TextView labelZipSizeEd;
	private TextView labelZipSizeOcr1;
	private TextView labelZipSizeOcr2;
	private TextView labelPercent;
	private TextView infoAllZipSize;
	private TextView labelAllZipSize;
	private TextView infoAllSize;
	private TextView labelAllSize;
	private TextView labelLittleSpace;
	
	private Button btnPb;
	private Button btnEd;
	private Button btnOcr1;
	private Button btnOcr2;
	private Button btnDt;
	private Button btnAction;
	private Button btnInstallAll;
	
	private CheckBox cboxPb;
	private CheckBox cboxEd;
	private CheckBox cboxOcr1;
	private CheckBox cboxOcr2;
	private CheckBox cboxDt;

	/**
	 * Formatted download sizes, built on the worker thread and only set into the labels on the UI
	 * thread.
	 */
	String labelDtZipSize;
	String labelPbZipSize;
	String labelEdZipSize;
	String labelOcr1ZipSize;
	String labelOcr2ZipSize;

	/**
	 * A tap on a part's name label toggles that part's checkbox by hand; a tap on a checkbox has
	 * already toggled it. Either way, the current checkbox states are copied into the pack and the
	 * screen is refreshed through updateAllData.
	 */
	View.OnClickListener clickedListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
			
        	LanguagePackInfo lpi = null;
        	
			if(v.getId() == R.id.labelCboxPb) {
				cboxPb.setChecked(!cboxPb.isChecked());
			} else if(v.getId() == R.id.labelCboxEd) {
				cboxEd.setChecked(!cboxEd.isChecked());
			} else if(v.getId() == R.id.labelCboxOcr1) {
				cboxOcr1.setChecked(!cboxOcr1.isChecked());
			}
			
			// The OCR2 label is matched in its own if, separate from the chain above; only one of
			// these ids can match any given view, so it toggles the same way.
			if(v.getId() == R.id.labelCboxOcr2) {
				cboxOcr2.setChecked(!cboxOcr2.isChecked());
			}
			  
			lpi = LanguagePackHelper.getLanguagePack(pos);
			
			if(lpi != null) {
				
				// A disabled checkbox counts as not selected. Checkboxes are enabled only while
				// the pack is NotInstalled, so a click in any other state clears every selection,
				// whatever the boxes show.
				boolean isPhrasebooksSelected 	= cboxPb.isEnabled() ? cboxPb.isChecked() : false;
				boolean isDictionarySelected 	= cboxEd.isEnabled() ? cboxEd.isChecked() : false;
				boolean isOcr1Selected 			= cboxOcr1.isEnabled() ? cboxOcr1.isChecked() : false;
				boolean isOcr2Selected 			= cboxOcr2.isEnabled() ? cboxOcr2.isChecked() : false;
				
				lpi.setSelectedPhrasebooks(isPhrasebooksSelected);
				lpi.setSelectedDictionary(isDictionarySelected);
				lpi.setSelectedOcr1(isOcr1Selected);
				lpi.setSelectedOcr2(isOcr2Selected);
			}
			
			updateAllData();
		}
    };
	
	/**
	 * Maps a part button's id to the task that LanguagePackHelper.startAction runs; any other id,
	 * such as the install-all button, gives null.
	 */
	private ETask getTask(int id)
    {
    	if( id == R.id.btnPb )
    		return ETask.Phrasebooks;
    	else if( id == R.id.btnEd )
    		return ETask.Dictionaries;
    	else if( id == R.id.btnOcr1 )
    		return ETask.Ocr1;
    	else if( id == R.id.btnOcr2 )
			return ETask.Ocr2;
    	else if( id == R.id.btnDt )
    		return ETask.Dirs;
    	return null;
    }
	
	/**
	 * Handles the five per-part buttons. The pack index comes from the view tag that the UI pass
	 * sets, not from the fragment's pos field, so the action goes to the pack the button was drawn
	 * for.
	 */
	public class ClickContentButton implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			final int pos = objToInt(v.getTag()); 
			if(pos == -1)
				return;
			
			final ETask task = getTask(v.getId());
			
			// Acting on directions first clears every optional part selection on the pack, so that
			// action covers the directions alone.
			if( v.getId() == R.id.btnDt ) {
				LanguagePackInfo lpi = LanguagePackHelper.getLanguagePack(pos);
				lpi.setSelectedPhrasebooks(false);
				lpi.setSelectedDictionary(false);
				lpi.setSelectedOcr1(false);
				lpi.setSelectedOcr2(false);
			}
			
			if( !isSubscribed && (v.getId() == R.id.btnDt || v.getId() == R.id.btnEd) ) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("promtone://premium"));
					intent.putExtra("CLOSE_AFTER_LOGIN",  false);
					getActivity().startActivityForResult(intent, 0x502);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// The activity is captured on the UI thread before the worker starts, because
				// getActivity() can return null once the fragment detaches while the action is
				// still running.
				final Activity act = getActivity();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							
							// startAction runs off the UI thread because it can throw
							// UnknownHostException, so it touches the network. When it returns
							// true the details are recomputed through updateData.
							if(LanguagePackHelper.startAction(act, pos, task)) {
								updateData();
							}
							
						} catch (UnknownHostException e) {
							
							// A failed host lookup and any other exception both show the same
							// network-error toast, posted to the UI thread because a toast has to
							// be shown from there.
							act.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(act, R.string.error_access_network, Toast.LENGTH_LONG).show();
									
								}
							});
							
						} catch (Exception e) {
							
							act.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(act, R.string.error_access_network, Toast.LENGTH_LONG).show();
									
								}
							});
							
						}
					}
				}).start();
			}
		}
	} // ClickContentButton
	
	/**
	 * Search hides the details and spins the progress bar. NoInternet hides both, and INVISIBLE
	 * keeps the bar's space. Details shows the layout and fades it in only when the spinner was
	 * visible, meaning the screen is coming out of Search, so later refreshes don't flicker.
	 */
	private void visibleState(ELayoutState state) {
		
		switch(state) {
		
		case Search:
			layoutDetails.setVisibility(View.GONE);
			pbUpdate.setVisibility(View.VISIBLE);
			pbUpdate.setIndeterminate(true);
			break;
			
		case NoInternet:
			layoutDetails.setVisibility(View.GONE);
			pbUpdate.setVisibility(View.INVISIBLE);
			pbUpdate.setIndeterminate(false);
			break;
			
		case Details:
			layoutDetails.setVisibility(View.VISIBLE);
			if(pbUpdate.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
				layoutDetails.startAnimation(anim);
			}
			pbUpdate.setVisibility(View.GONE);
			pbUpdate.setIndeterminate(false);
			break;
		}
	}

	/**
	 * Sets the fragment title from the current pack; it does nothing when no pack is found for
	 * pos.
	 */
	public void drawTitle() {
		LanguagePackInfo lpi = LanguagePackHelper.getLanguagePack(pos);
		if(lpi != null) {
			super.setTitle(lpi.getTitle());
		}
	}

	/**
	 * True when at least one part is NotInstalled. Directions and dictionary count only with a
	 * subscription, which matches the premium gate in ClickContentButton. For example, an
	 * unsubscribed user whose only missing part is the dictionary gets false, and the install-all
	 * button is hidden.
	 */
	protected boolean isAvailableInstallAll(LanguagePackInfo lpi) {
		return (
				(isSubscribed && lpi.getDirsState() == EContentState.NotInstalled) ||
				lpi.getPhrasebookState() == EContentState.NotInstalled ||
				lpi.getOcr1State() == EContentState.NotInstalled ||
				lpi.getOcr2State() == EContentState.NotInstalled ||
				(isSubscribed && lpi.getDictionaryState() == EContentState.NotInstalled)
		);
	}

	/**
	 * A rotation can move a tablet in or out of landscape, which changes the background colour
	 * picked by updateBackgroundColor.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateBackgroundColor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.details_fragment, container, false);
	}

	/**
	 * Binds every view and listener, loads the slide animations, and builds runnableUpdateUI.
	 * Nothing else is set up when getView() is null, but the runnable is still created.
	 */
	@Override
	protected void onInitUI(Bundle savedInstanceState) {
		super.onInitUI(savedInstanceState);

		View v = getView();

		if(v != null) {

			scroll 					= (ScrollView) v.findViewById(R.id.scrollRoot);
			pbUpdate 				= (ProgressBar) v.findViewById(R.id.pbUpdate);
			layoutDetails			= v.findViewById(R.id.layoutDetails);
			labelDirDescr 			= (TextView) v.findViewById(R.id.labelDirDescr);
			layoutDirections    	= v.findViewById(R.id.layoutDt);
			
			// The directions row starts visible; the UI pass hides it later if the directions
			// state is Online.
			layoutDirections.setVisibility(View.VISIBLE);
			
			cboxDt 					= (CheckBox) v.findViewById(R.id.cboxDt);
			
			btnDt					= (Button) v.findViewById(R.id.btnDt);
			btnDt.setOnClickListener(new ClickContentButton());
			
			// R.id.layoutDt is looked up twice, so layoutDirections and layoutDt refer to the same
			// view.
			layoutDt				= v.findViewById(R.id.layoutDt);
			labelNameDt 			= (TextView) v.findViewById(R.id.labelCboxDt);
			labelDescrDt 			= (TextView) v.findViewById(R.id.labelDetailsDt);			
			labelZipSizeDt 	        = (TextView) v.findViewById(R.id.infoDt);

			layoutPhrasebooks   	= v.findViewById(R.id.layoutPb);
			btnPb 					= (Button) v.findViewById(R.id.btnPb);
			btnPb.setOnClickListener(new ClickContentButton());
			labelZipSizePb 			= (TextView) v.findViewById(R.id.infoPb);
			labelNamePb 			= (TextView) v.findViewById(R.id.labelCboxPb);
			labelNamePb.setOnClickListener(clickedListener);
			labelDescrPb 			= (TextView) v.findViewById(R.id.labelDetailsPb);
			cboxPb					= (CheckBox) v.findViewById(R.id.cboxPb);
			cboxPb.setOnClickListener(clickedListener);
			
			layoutOcr1 				= v.findViewById(R.id.layoutOcr1);
			btnOcr1 				= (Button) v.findViewById(R.id.btnOcr1);
			btnOcr1.setOnClickListener(new ClickContentButton());
			labelZipSizeOcr1	    = (TextView) v.findViewById(R.id.infoOcr1);
			labelNameOcr1 			= (TextView) v.findViewById(R.id.labelCboxOcr1);
			labelNameOcr1.setOnClickListener(clickedListener);
			labelDescrOcr1 			= (TextView) v.findViewById(R.id.labelDetailsOcr1);
			cboxOcr1				= (CheckBox) v.findViewById(R.id.cboxOcr1);
			cboxOcr1.setOnClickListener(clickedListener);
			
			layoutOcr2 				= v.findViewById(R.id.layoutOcr2);
			btnOcr2 				= (Button) v.findViewById(R.id.btnOcr2);
			btnOcr2.setOnClickListener(new ClickContentButton());
			labelZipSizeOcr2	    = (TextView) v.findViewById(R.id.infoOcr2);
			labelNameOcr2 			= (TextView) v.findViewById(R.id.labelCboxOcr2);
			labelNameOcr2.setOnClickListener(clickedListener);
			labelDescrOcr2 			= (TextView) v.findViewById(R.id.labelDetailsOcr2);
			cboxOcr2				= (CheckBox) v.findViewById(R.id.cboxOcr2);
			cboxOcr2.setOnClickListener(clickedListener);
			
			layoutDictionaries 		= v.findViewById(R.id.layoutEd);
			btnEd 					= (Button) v.findViewById(R.id.btnEd);
			btnEd.setOnClickListener(new ClickContentButton());
			labelZipSizeEd	        = (TextView) v.findViewById(R.id.infoEd);
			labelNameEd 			= (TextView) v.findViewById(R.id.labelCboxEd);
			labelNameEd.setOnClickListener(clickedListener);
			labelDescrEd 			= (TextView) v.findViewById(R.id.labelDetailsEd);
			cboxEd					= (CheckBox) v.findViewById(R.id.cboxEd);
			cboxEd.setOnClickListener(clickedListener);

			infoAllZipSize			= (TextView) v.findViewById(R.id.infoAllZipSize);
			labelAllZipSize			= (TextView) v.findViewById(R.id.labelAllZipSize);
			
			infoAllSize 			= (TextView) v.findViewById(R.id.infoAllSize);
			labelAllSize 			= (TextView) v.findViewById(R.id.labelAllSize);
			labelLittleSpace 		= (TextView) v.findViewById(R.id.labelLittleSpace);
			// The low-space warning stays hidden until a refresh finds that the free space is
			// below allSize.
			labelLittleSpace.setVisibility(View.GONE);
			
			btnAction 				= (Button) v.findViewById(R.id.btnAction);
			// The main action button and the install-all button share one handler type; each reads
			// the pack index from its tag.
			btnAction.setOnClickListener(new ClickActionButton());

			btnInstallAll 			= (Button) v.findViewById(R.id.btnInstallAll);
			btnInstallAll.setOnClickListener(new ClickActionButton());

			// This tag holds whatever pos is at init time, -1 before any updateData(int) call; the
			// UI pass sets it again on every refresh.
			btnInstallAll.setTag(Integer.valueOf(pos));
			
			layoutProgress 			= v.findViewById(R.id.layoutProgress);
			progress 				= (ProgressBar) v.findViewById(R.id.progress);
			labelPercent 			= (TextView) v.findViewById(R.id.labelPercent);
			labelStatusInfo 		= (TextView) v.findViewById(R.id.labelStatusInfo);
			
			animPushUp = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up);
			animPushUp.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Records which pack the panel slid up for, so that a later refresh slides it
					// down only for that same pack.
					progressPos = pos;
				}
			});
			
			animPushDown = AnimationUtils.loadAnimation(getActivity(), R.anim.push_down);
			animPushDown.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// A push-down that starts while the panel isn't visible is cancelled, so a
					// panel that is already hidden doesn't animate.
					if(layoutProgress.getVisibility() != View.VISIBLE)
						animation.cancel();
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					layoutProgress.setVisibility(View.INVISIBLE);
				}
			});

			// The screen shows the loading state until the first UI pass switches it to Details.
			visibleState(ELayoutState.Search);
			
			// get progress state if service runAction()
			if(LanguagePackHelper.isHelperStateRunAction()) {
				// When a helper action is already under way, a broadcast asks
				// ContentInstallerService for the current progress, so the panel can pick it up
				// again after the view is recreated.
				getActivity().sendBroadcast(new Intent(ContentInstallerService.ACTION_GET_PROGRESS));
			}
		}
		
		// Button states and sizes are computed on a worker thread into fields, then applied to the
		// views on the UI thread. Those fields are the hand-off between the two threads; both
		// passes hold _updateLock, so another call's worker can't change them in the middle of one.
		runnableUpdateUI = new Runnable() {
			public void run() {
				synchronized (_updateLock) {
					// The run stops once the fragment is no longer added (removed, detached, or its
					// activity gone), since the UI pass needs the activity and views.
					final Activity act = getActivity();
					if(act == null || !isAdded())
						return;

					// The pack is read again on every run, so selections written by
					// clickedListener and state changes made by actions show up in it.
					final LanguagePackInfo lpi = LanguagePackHelper.getLanguagePack(pos);
					if(lpi == null)
						return;
				
				
					try {
						float langSize = lpi.getZipFilesSize();
					
						// An internal pack has nothing to download for directions, so its shown
						// download size is 0.
						if(lpi.isInternal()) {
							langSize = 0;
						}
					
						final float size_pb = lpi.getPbFilesSize();
						final float zipSize_pb = lpi.getPbZipFilesSize();
					
						final float size_ocr1 = lpi.getOcr1FilesSize();
						final float zipSize_ocr1 = lpi.getOcr1ZipFilesSize();

						final float size_ocr2 = lpi.getOcr2FilesSize();
						final float zipSize_ocr2 = lpi.getOcr2ZipFilesSize();

						final float size_ed = lpi.getEdFilesSize();
						final float zipSize_ed = lpi.getEdZipFilesSize();
					
						int mTxtRes = R.string.details_item_size;
						// A size strictly between 0 and 1 uses the second format string. For
						// example, 0.4 truncates to 0 and picks details_item_size2, while 0 or 3.7
						// keep details_item_size. The same rule repeats for each part below.
						if (langSize > 0 && (int) langSize == 0)
							mTxtRes = R.string.details_item_size2;
						DetailsFragment.this.labelDtZipSize = String.format(getString(mTxtRes), langSize);

						mTxtRes = R.string.details_item_size;
						if (zipSize_pb > 0 && (int) zipSize_pb == 0)
							mTxtRes = R.string.details_item_size2;
						DetailsFragment.this.labelPbZipSize = String.format(getString(mTxtRes), zipSize_pb);

						mTxtRes = R.string.details_item_size;
						if (zipSize_ocr1 > 0 && (int) zipSize_ocr1 == 0)
							mTxtRes = R.string.details_item_size2;
						DetailsFragment.this.labelOcr1ZipSize = String.format(getString(mTxtRes), zipSize_ocr1);

						mTxtRes = R.string.details_item_size;
						if (zipSize_ocr2 > 0 && (int) zipSize_ocr2 == 0)
							mTxtRes = R.string.details_item_size2;
						DetailsFragment.this.labelOcr2ZipSize = String.format(getString(mTxtRes), zipSize_ocr2);

						mTxtRes = R.string.details_item_size;
						if (zipSize_ed > 0 && (int) zipSize_ed == 0)
							mTxtRes = R.string.details_item_size2;
						DetailsFragment.this.labelEdZipSize = String.format(getString(mTxtRes), zipSize_ed);

						// Totals and visibility flags are reset on each pass, so values from an
						// earlier pack or state don't carry over.
						allSize 				= 0;

						actionBtnVisible 			= false;
						cboxEnable 					= false;
						infoAllZipSizeVisible 		= false;
					
						// Directions
						contBtnVisible = true;
					
						dtBtnEnable = true;
					
						// With a subscription, the directions button follows its state. Without
						// one, it always shows the premium look, whatever the state.
						if (isSubscribed) {
							dtBtnResBgrd = R.drawable.btn_ext_install;
							dtBtnResTxt = R.string.button_action_install;
							dtBtnTextColor = R.color.btn_text_color_install;
						
							switch(lpi.getDirsState()) {
				
								case None:
									// The None state marks the background -1. The UI pass then
									// skips the styling but still shows the button and row unless
									// the directions state is Online.
									dtBtnResBgrd = -1;
									break;
								
								case Installed:
									// Installed directions add the pack's whole getFilesSize() to
									// allSize, not a per-part figure.
									allSize += lpi.getFilesSize();
									dtBtnResBgrd = R.drawable.btn_ext_delete;
									dtBtnTextColor = R.color.btn_text_color_delete;
									dtBtnResTxt = R.string.button_action_delete;
									break;
	
								case HasUpdates:
									dtBtnResBgrd = R.drawable.btn_ext_update;
									dtBtnTextColor = R.color.btn_text_color_update;
									dtBtnResTxt = R.string.button_action_update;
									break;	
	
								case Downloading:
								case Updating:
									dtBtnEnable = true;
									dtBtnResBgrd = R.drawable.btn_ext_cancel;
									dtBtnResTxt = R.string.button_action_cancel;
									dtBtnTextColor = R.color.btn_text_color_cancel;
									break;
	
								// While cancelling, the button keeps the install background and
								// colour set above, but is disabled and shows the cancelling text.
								case CancelingUpdate:
								case CancelingInstall:
									dtBtnEnable = false;
									dtBtnResTxt = R.string.button_action_canceling;
									break;	
							
								case Uninstalling:
									dtBtnEnable = false;
									dtBtnResTxt = R.string.button_action_uninstalling;
									break;		
							}						
						} else {
							dtBtnResBgrd = R.drawable.btn_ext_premium;
							dtBtnResTxt = R.string.button_action_premium;
							dtBtnTextColor = R.color.btn_text_color_premium;						
						}

						// Phrasebooks
						pbBtnEnable = true;
						pbBtnResBgrd = R.drawable.btn_ext_install;
						pbBtnResTxt = R.string.button_action_install;
						pbBtnTextColor = R.color.btn_text_color_install;
					
						switch(lpi.getPhrasebookState()) {
					
							case None:
								pbBtnResBgrd = -1;
								break;
							
							case Installed:
								allSize += size_pb;
								pbBtnResBgrd = R.drawable.btn_ext_delete;
								pbBtnTextColor = R.color.btn_text_color_delete;
								pbBtnResTxt = R.string.button_action_delete;
								break;

							case HasUpdates:
								pbBtnResBgrd = R.drawable.btn_ext_update;
								pbBtnTextColor = R.color.btn_text_color_update;
								pbBtnResTxt = R.string.button_action_update;
								break;	

							case Downloading:
							case Updating:
								pbBtnEnable = true;
								pbBtnResBgrd = R.drawable.btn_ext_cancel;
								pbBtnResTxt = R.string.button_action_cancel;
								pbBtnTextColor = R.color.btn_text_color_cancel;
								break;

							case CancelingUpdate:
							case CancelingInstall:
								pbBtnEnable = false;
								pbBtnResTxt = R.string.button_action_canceling;	
								break;	
						
							case Uninstalling:
								pbBtnEnable = false;
								pbBtnResTxt = R.string.button_action_uninstalling;	
								break;	
						}
		
						// Ocr 1
						ocr1BtnEnable = true;
						ocr1BtnResBgrd = R.drawable.btn_ext_install;
						ocr1BtnResTxt = R.string.button_action_install;
						ocr1BtnTextColor = R.color.btn_text_color_install;

						switch(lpi.getOcr1State()) {
							case None:
								ocr1BtnResBgrd = -1;
								break;

							case Installed:
								allSize += size_ocr1;
								ocr1BtnResBgrd = R.drawable.btn_ext_delete;
								ocr1BtnTextColor = R.color.btn_text_color_delete;
								ocr1BtnResTxt = R.string.button_action_delete;
								break;

							case HasUpdates:
								ocr1BtnResBgrd = R.drawable.btn_ext_update;
								ocr1BtnTextColor = R.color.btn_text_color_update;
								ocr1BtnResTxt = R.string.button_action_update;
								break;

							case Downloading:
							case Updating:
								ocr1BtnEnable = true;
								ocr1BtnResBgrd = R.drawable.btn_ext_cancel;
								ocr1BtnTextColor = R.color.btn_text_color_cancel;
								ocr1BtnResTxt = R.string.button_action_cancel;
								break;

							case CancelingUpdate:
							case CancelingInstall:
								ocr1BtnEnable = false;
								ocr1BtnResTxt = R.string.button_action_canceling;
								break;

							case Uninstalling:
								ocr1BtnEnable = false;
								ocr1BtnResTxt = R.string.button_action_uninstalling;
								break;
						}

						// Ocr 2
						ocr2BtnEnable = true;
						ocr2BtnResBgrd = R.drawable.btn_ext_install;
						ocr2BtnResTxt = R.string.button_action_install;
						ocr2BtnTextColor = R.color.btn_text_color_install;

						switch(lpi.getOcr2State()) {
							case None:
								ocr2BtnResBgrd = -1;
								break;

							case Installed:
								allSize += size_ocr2;
								ocr2BtnResBgrd = R.drawable.btn_ext_delete;
								ocr2BtnTextColor = R.color.btn_text_color_delete;
								ocr2BtnResTxt = R.string.button_action_delete;
								break;

							case HasUpdates:
								ocr2BtnResBgrd = R.drawable.btn_ext_update;
								ocr2BtnTextColor = R.color.btn_text_color_update;
								ocr2BtnResTxt = R.string.button_action_update;
								break;

							case Downloading:
							case Updating:
								ocr2BtnEnable = true;
								ocr2BtnResBgrd = R.drawable.btn_ext_cancel;
								ocr2BtnTextColor = R.color.btn_text_color_cancel;
								ocr2BtnResTxt = R.string.button_action_cancel;
								break;

							case CancelingUpdate:
							case CancelingInstall:
								ocr2BtnEnable = false;
								ocr2BtnResTxt = R.string.button_action_canceling;
								break;

							case Uninstalling:
								ocr2BtnEnable = false;
								ocr2BtnResTxt = R.string.button_action_uninstalling;
								break;
						}
					
						// Dictionaries
						edBtnEnable = true;
					
						// With a subscription, the dictionary maps like the other parts; an
						// Installed dictionary adds size_ed to allSize.
						if (isSubscribed) {
							edBtnResBgrd = R.drawable.btn_ext_install;
							edBtnResTxt = R.string.button_action_install;
							edBtnTextColor = R.color.btn_text_color_install;
						
							switch(lpi.getDictionaryState()) {
							
								case None:
									edBtnResBgrd = -1;
									break;
								
								case Installed:
									allSize += size_ed;
									edBtnResBgrd = R.drawable.btn_ext_delete;
									edBtnTextColor = R.color.btn_text_color_delete;
									edBtnResTxt = R.string.button_action_delete;
									break;
								
								case HasUpdates:
									edBtnResBgrd = R.drawable.btn_ext_update;
									edBtnTextColor = R.color.btn_text_color_update;
									edBtnResTxt = R.string.button_action_update;
									break;	
		
								case Downloading:
								case Updating:								
									edBtnEnable = true;
									edBtnResBgrd = R.drawable.btn_ext_cancel;
									edBtnTextColor = R.color.btn_text_color_cancel;
									edBtnResTxt = R.string.button_action_cancel;
									break;
	
								case CancelingUpdate:
								case CancelingInstall:
									edBtnEnable = false;
									edBtnResTxt = R.string.button_action_canceling;
									break;		
								
								case Uninstalling:
									edBtnEnable = false;
									edBtnResTxt = R.string.button_action_uninstalling;
									break;
							}						
						} else {
							// Without a subscription, a dictionary in state None hides its row,
							// and any other state shows the premium button.
							if (lpi.getDictionaryState() == EContentState.None) {
								edBtnResBgrd = -1;
							} else {
								edBtnResBgrd = R.drawable.btn_ext_premium;
								edBtnResTxt = R.string.button_action_premium;
								edBtnTextColor = R.color.btn_text_color_premium;
							}
						}
					
						// All
						labelLittleSpaceVisible 	= false;

						actionBtnResBkd 	= R.drawable.btn_ext_install;
						actionBtnTextColor = R.color.btn_text_color_install;
						// The shared action button is enabled only while LanguagePackHelper has no
						// action running.
						actionBtnEnable 	= !LanguagePackHelper.isHelperStateRunAction();
						actionBtnResTxt 	= -1;
					
						// The pack's overall state adjusts the shared action button and the mode
						// flags on top of the per-part results.
						switch(lpi.getState()) { 
						
							case NotInstalled:
								// Only a NotInstalled pack enables the selection checkboxes.
								cboxEnable 		= true;
								break;
							
							case NotPurchased:
								actionBtnResBkd 	= R.drawable.btn_purchase;
								break;
						
							case Installed:
								contBtnVisible 	= true;
								actionBtnResBkd = R.drawable.btn_ext_install;
								actionBtnTextColor = R.color.btn_text_color_install;
								infoAllZipSizeVisible = false;
								break;
							
							case HasUpdates:
								actionBtnVisible = false;
								contBtnVisible	= true;		
								infoAllZipSizeVisible = false;
								break;
							
							// Updating has no break, so it also gets the Downloading settings: an
							// updating pack disables the phrasebook and dictionary buttons and
							// shows the cancel text, background and colour.
							case Updating:
								contBtnVisible	= true;
								pbBtnEnable 		= false;
								edBtnEnable 		= false;
							
							case Downloading:						
								actionBtnEnable 	= true;							
								actionBtnResTxt = R.string.button_action_cancel; 
								actionBtnResBkd = R.drawable.btn_ext_cancel;
								actionBtnTextColor = R.color.btn_text_color_cancel;
								break;

							case CancelingUpdate:
							case CancelingInstall:
								actionBtnEnable 	= false;							
								break;	

							case Internal:
								contBtnVisible	 	= true;
								actionBtnVisible 	= false;
								infoAllZipSizeVisible = false;
								break;

							case Uninstalling:
								actionBtnResBkd = R.drawable.btn_delete;
								infoAllZipSizeVisible = false;
								break;
						}
					
						// While a helper action runs in button mode, every button not showing
						// cancel is disabled and greyed. For example, if only OCR1 is downloading,
						// just the OCR1 cancel button stays usable.
						if((LanguagePackHelper.isHelperStateRunAction()) && contBtnVisible) {
							pbBtnEnable = (pbBtnResTxt == R.string.button_action_cancel);	// pb btn disable if not in process
							if(!pbBtnEnable) pbBtnTextColor = R.color.btn_text_color_disabled;
						
							edBtnEnable = (edBtnResTxt == R.string.button_action_cancel);	// ed btn disable if not in process
							if(!edBtnEnable) edBtnTextColor = R.color.btn_text_color_disabled;
						
							ocr1BtnEnable = (ocr1BtnResTxt == R.string.button_action_cancel);	// ocr1 btn disable if not in process
							if(!ocr1BtnEnable) ocr1BtnTextColor = R.color.btn_text_color_disabled;
						
							ocr2BtnEnable = (ocr2BtnResTxt == R.string.button_action_cancel);	// ocr2 btn disable if not in process
							if(!ocr2BtnEnable) ocr2BtnTextColor = R.color.btn_text_color_disabled;
						
							dtBtnEnable = (dtBtnResTxt == R.string.button_action_cancel);	// dt btn disable if not in process
							if(!dtBtnEnable) dtBtnTextColor = R.color.btn_text_color_disabled;
						
							actionBtnEnable = (actionBtnResTxt == R.string.button_action_cancel);	// action btn disable if not in process
							if(!actionBtnEnable) actionBtnTextColor = R.color.btn_text_color_disabled;
						}
					
						// allZipSize starts from the directions archive size, which is 0 for
						// internal packs.
						allZipSize = langSize;
					
						// Selected parts count toward the totals only in checkbox mode. For
						// example, langSize 20 plus a selected phrasebook of 12 unpacked and 5
						// zipped gives allZipSize 25, and adds 12 to allSize.
						if(!contBtnVisible) {

							if(lpi.isSelectedPhrasebooks()) {
								allSize += size_pb;
								allZipSize += zipSize_pb;
							}
						
							if(lpi.isSelectedDictionary()) {
								allSize += size_ed;
								allZipSize += zipSize_ed;
							}
						
							if(lpi.isSelectedOcr1()) {
								allSize += size_ocr1;
								allZipSize += zipSize_ocr1;
							}
						
							if(lpi.isSelectedOcr2()) {
								allSize += size_ocr2;
								allZipSize += zipSize_ocr2;
							}
						}
					
						// Internal packs skip the free-space check.
						if(lpi.getState() != EContentState.Internal) {
							if(getFreeSpaceMb() < allSize) {
								labelLittleSpaceVisible = true;
							}
						}
					
					} catch (Exception e) {
						// Any exception is only logged, and the UI pass below still runs with
						// whatever the fields hold at that point.
						Log.d("runnableUpdateUI", e.toString());
					}
				
					// Applies the computed fields to the views; touching views requires the UI
					// thread.
					act.runOnUiThread(new Runnable() {
					
						@Override
						public void run() {
							synchronized (_updateLock) {
								// The fragment can be removed between posting and running this
								// pass, so isAdded() is checked again before any view is touched.
								if(!isAdded())
									return;
						
								visibleState(ELayoutState.Details);
						
								// direction
								labelDirDescr.setText(lpi.getDescription());
						
								// Button mode hides the directions checkbox and size label with
								// INVISIBLE, which keeps their space in the layout, and shows the
								// button. Checkbox mode does the reverse and removes the button
								// with GONE.
								cboxDt.setVisibility(contBtnVisible ? View.INVISIBLE : View.VISIBLE);
								labelZipSizeDt.setVisibility(contBtnVisible ? View.INVISIBLE : View.VISIBLE);
						
								btnDt.setVisibility(contBtnVisible ? View.VISIBLE : View.GONE);
								btnDt.setTag(Integer.valueOf(pos));
								btnDt.setText(getString(dtBtnResTxt));
						
								labelNameDt.setText(lpi.getDirName());
								labelDescrDt.setText(lpi.getDirDescr());
												
								labelZipSizeDt.setText(labelDtZipSize);
						
								// phrasebook
								cboxPb.setChecked(lpi.isSelectedPhrasebooks());
								cboxPb.setTag(Integer.valueOf(pos));
						
								labelZipSizePb.setText(labelPbZipSize);
						
								// dictionary
								cboxEd.setChecked(lpi.isSelectedDictionary());
								cboxEd.setTag(Integer.valueOf(pos));
						
								labelZipSizeEd.setText(labelEdZipSize);

								// Ocr1
								cboxOcr1.setChecked(lpi.isSelectedOcr1());
								cboxOcr1.setTag(Integer.valueOf(pos));
						
								labelZipSizeOcr1.setText(labelOcr1ZipSize);

								// Ocr2
								cboxOcr2.setChecked(lpi.isSelectedOcr2());
								cboxOcr2.setTag(Integer.valueOf(pos));
						
								labelZipSizeOcr2.setText(labelOcr2ZipSize);

								// When space is short, the part buttons are disabled, and the
								// action button stays enabled only for NotPurchased. The shortfall
								// shown is allSize minus free space plus 10; for example, 120
								// needed with 100 free shows 30. The progress panel is also
								// removed.
								if(labelLittleSpaceVisible) {
									pbBtnEnable = false;
									edBtnEnable = false;
			                        ocr1BtnEnable = false;
			                        ocr2BtnEnable = false;
									actionBtnEnable		= (lpi.getState() == EContentState.NotPurchased);
									labelLittleSpace.setText(String.format(getString(R.string.details_label_little_space), ((allSize - getFreeSpaceMb()) + 10.0f)));
									layoutProgress.setVisibility(View.GONE);
								}
						
								labelLittleSpace.setVisibility(labelLittleSpaceVisible ? View.VISIBLE : View.GONE);
						
								// phrasebooks
								if(pbBtnResBgrd > 0) {
							
									// This block is reached only when the background id is
									// positive; a -1 from state None drops the whole phrasebook
									// row instead. Checkbox enabling changes only in checkbox
									// mode.
									if(!contBtnVisible)
										cboxPb.setEnabled(cboxEnable);
									cboxPb.setVisibility(contBtnVisible ? View.INVISIBLE : View.VISIBLE);
							
									btnPb.setTag(Integer.valueOf(pos));
									btnPb.setBackgroundResource(pbBtnResBgrd);
									btnPb.setText(getString(pbBtnResTxt));
									btnPb.setTextColor(getResources().getColor(pbBtnTextColor));
									btnPb.setEnabled(pbBtnEnable);
									btnPb.setVisibility(contBtnVisible ? View.VISIBLE : View.GONE);
							
									labelZipSizePb.setVisibility(contBtnVisible ? View.INVISIBLE : View.VISIBLE);
							
									labelNamePb.setText(lpi.getPbName());
									labelDescrPb.setText(lpi.getPbDescr());
									layoutPhrasebooks.setVisibility(View.VISIBLE);
									// The part name is shown in red when the pack reports a new
									// phrasebook.
									labelNamePb.setTextColor(lpi.hasNewPhrasebook() ? Color.RED : Color.BLACK);
								} else {
									layoutPhrasebooks.setVisibility(View.GONE);
								}

								// direction
								if(dtBtnResBgrd > 0) {

										// The premium background gets a crown icon, greyed when
										// the button is disabled; other backgrounds clear the
										// icon, because the same button is reused across
										// refreshes.
										btnDt.setTag(Integer.valueOf(pos));
										btnDt.setBackgroundResource(dtBtnResBgrd);
										if (dtBtnResBgrd == R.drawable.btn_ext_premium) {
											Drawable dr = AppCompatResources.getDrawable(getContext(), dtBtnEnable ? R.drawable.ic_crown_22x22 : R.drawable.ic_crown_disabled_22x22);
											btnDt.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
										} else {
											btnDt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
										}
								
										btnDt.setText(getString(dtBtnResTxt));
										btnDt.setTextColor(getResources().getColor(dtBtnTextColor));
										btnDt.setEnabled(dtBtnEnable);
																
										// Directions in the Online state hide both the button and
										// the whole row.
										btnDt.setVisibility(contBtnVisible & lpi.getDirsState() != EContentState.Online ? View.VISIBLE : View.GONE);
								
										layoutDt.setVisibility(lpi.getDirsState() != EContentState.Online ? View.VISIBLE : View.GONE);
								
								} else {
							
									// With background -1 (state None), the button and row stay
									// visible unless Online, and no background or text is set on
									// this pass.
									btnDt.setVisibility(lpi.getDirsState() != EContentState.Online ? View.VISIBLE : View.GONE);
							
									layoutDt.setVisibility(lpi.getDirsState() != EContentState.Online ? View.VISIBLE : View.GONE);
								}							
						
								// recognition "OCR"
								if(ocr1BtnResBgrd > 0) {
							
									// OCR1 row, following the same rules as the phrasebook row,
									// including the red name for new content.
									if(!contBtnVisible)
										cboxOcr1.setEnabled(cboxEnable);
									cboxOcr1.setVisibility(contBtnVisible ? View.INVISIBLE : View.VISIBLE);
							
									btnOcr1.setTag(Integer.valueOf(pos));
									btnOcr1.setBackgroundResource(ocr1BtnResBgrd);
									btnOcr1.setText(getString(ocr1BtnResTxt));
									btnOcr1.setTextColor(getResources().getColor(ocr1BtnTextColor));
									btnOcr1.setEnabled(ocr1BtnEnable);
									btnOcr1.setVisibility(contBtnVisible ? View.VISIBLE : View.GONE);
							
									labelZipSizeOcr1.setVisibility(contBtnVisible ? View.INVISIBLE : View.VISIBLE);
							
									labelNameOcr1.setText(lpi.getOcr1Name());
									labelDescrOcr1.setText(lpi.getOcr1Descr());
									layoutOcr1.setVisibility(View.VISIBLE);
									labelNameOcr1.setTextColor(lpi.hasNewOcr1() ? Color.RED : Color.BLACK);
								} else {
									layoutOcr1.setVisibility(View.GONE);
								}

								// recognition "OCR"
								if(ocr2BtnResBgrd > 0) {

									// OCR2 row, following the same rules as the OCR1 row.
									if(!contBtnVisible)
										cboxOcr2.setEnabled(cboxEnable);
									cboxOcr2.setVisibility(contBtnVisible ? View.INVISIBLE : View.VISIBLE);

									btnOcr2.setTag(Integer.valueOf(pos));
									btnOcr2.setBackgroundResource(ocr2BtnResBgrd);
									btnOcr2.setText(getString(ocr2BtnResTxt));
									btnOcr2.setTextColor(getResources().getColor(ocr2BtnTextColor));
									btnOcr2.setEnabled(ocr2BtnEnable);
									btnOcr2.setVisibility(contBtnVisible ? View.VISIBLE : View.GONE);

									labelZipSizeOcr2.setVisibility(contBtnVisible ? View.INVISIBLE : View.VISIBLE);

									labelNameOcr2.setText(lpi.getOcr2Name());
									labelDescrOcr2.setText(lpi.getOcr2Descr());
									layoutOcr2.setVisibility(View.VISIBLE);
									labelNameOcr2.setTextColor(lpi.hasNewOcr2() ? Color.RED : Color.BLACK);
								} else {
									layoutOcr2.setVisibility(View.GONE);
								}
								// dictionary
								if(edBtnResBgrd > 0) {
							
									// Dictionary row, which also gets the crown icon when its
									// button shows the premium look.
									if(!contBtnVisible)
										cboxEd.setEnabled(cboxEnable);
									cboxEd.setVisibility(contBtnVisible ? View.INVISIBLE : View.VISIBLE);
							
									btnEd.setTag(Integer.valueOf(pos));
									btnEd.setBackgroundResource(edBtnResBgrd);
									if (edBtnResBgrd == R.drawable.btn_ext_premium) {
										Drawable dr = AppCompatResources.getDrawable(getContext(), edBtnEnable ? R.drawable.ic_crown_22x22 : R.drawable.ic_crown_disabled_22x22);
										btnEd.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
									} else {
										btnEd.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
									}
									btnEd.setText(getString(edBtnResTxt));
									btnEd.setTextColor(getResources().getColor(edBtnTextColor));
									btnEd.setEnabled(edBtnEnable);
									btnEd.setVisibility(contBtnVisible ? View.VISIBLE : View.GONE);
							
									labelZipSizeEd.setVisibility(contBtnVisible ? View.INVISIBLE : View.VISIBLE);
							
									labelNameEd.setText(lpi.getEdName());
									labelDescrEd.setText(lpi.getEdDescr());
									layoutDictionaries.setVisibility(View.VISIBLE);
									labelNameEd.setTextColor(lpi.hasNewDictionary() ? Color.RED : Color.BLACK);
								} else {
									layoutDictionaries.setVisibility(View.GONE);
								}
						
								// The download total is shown only when infoAllZipSizeVisible is
								// set, and the label above the unpacked total switches text to
								// match.
								labelAllZipSize.setVisibility(infoAllZipSizeVisible ? View.VISIBLE : View.GONE);
								infoAllZipSize.setVisibility(infoAllZipSizeVisible ? View.VISIBLE : View.GONE);						
						
								infoAllZipSize.setText(String.format(getString(R.string.details_item_size2), allZipSize));
						
								labelAllSize.setText(infoAllZipSizeVisible ? R.string.details_label_size1 : R.string.details_label_size2);						
																		
								infoAllSize.setText(String.format(getString(R.string.details_item_size2), allSize));
						
								// Install-all shares the action button's background, colour and
								// enabled state; its text is cancel only while the pack is
								// Downloading, and it is hidden when isAvailableInstallAll is
								// false.
								btnInstallAll.setTag(Integer.valueOf(pos));
								btnInstallAll.setBackgroundResource(actionBtnResBkd);
								btnInstallAll.setTextColor(getResources().getColor(actionBtnTextColor));
								btnInstallAll.setText( (lpi.getState() == EContentState.Downloading) ? R.string.button_action_cancel : R.string.button_action_install_all);
								btnInstallAll.setEnabled(actionBtnEnable);
								btnInstallAll.setVisibility(isAvailableInstallAll(lpi) ? View.VISIBLE : View.GONE);						
						
								// When no button shows cancel, the progress panel goes away. It
								// slides down only for the pack whose slide-up finished
								// (progressPos == pos) and is otherwise hidden at once. When some
								// button does show cancel, the panel slides up with the refreshing
								// label, unless it is already visible.
								if(	pbBtnResTxt != R.string.button_action_cancel && 
									edBtnResTxt != R.string.button_action_cancel &&
									ocr1BtnResTxt != R.string.button_action_cancel &&
									ocr2BtnResTxt != R.string.button_action_cancel &&
									dtBtnResTxt != R.string.button_action_cancel &&
									actionBtnResTxt != R.string.button_action_cancel ) {
							
									if(progressPos == pos) {
								
										if(layoutProgress.getVisibility() == View.VISIBLE) {
									
											// For example, a slide-up that finished for pack 3 set
											// progressPos to 3; the next idle refresh of pack 3
											// resets it to -1 and slides the panel down.
											progressPos = -1;
											scroll.fullScroll(ScrollView.FOCUS_DOWN);
											layoutProgress.startAnimation(animPushDown);
										}
								
									} else {
								
										if(layoutProgress.getVisibility() == View.VISIBLE)
											layoutProgress.setVisibility(View.INVISIBLE);
									}
							
								} else {
							
									if(layoutProgress.getVisibility() != View.VISIBLE) {
										scroll.fullScroll(ScrollView.FOCUS_DOWN);
										labelStatusInfo.setText(R.string.pull_to_refresh_refreshing_label);
										layoutProgress.startAnimation(animPushUp);
										layoutProgress.setVisibility(View.VISIBLE);
									}
								}
							
								// The main action button takes its text from the pack's own state
								// title, and stays hidden unless actionBtnVisible is set.
								btnAction.setTag(Integer.valueOf(pos));
								btnAction.setBackgroundResource(actionBtnResBkd);
								btnAction.setText(lpi.getTitleState(getActivity()));
								btnAction.setEnabled(actionBtnEnable);
								btnAction.setVisibility(actionBtnVisible ? View.VISIBLE : View.GONE);							

								if(	pbBtnResTxt != R.string.button_action_cancel && 
									edBtnResTxt != R.string.button_action_cancel &&
									ocr1BtnResTxt != R.string.button_action_cancel &&
									ocr2BtnResTxt != R.string.button_action_cancel &&
									dtBtnResTxt != R.string.button_action_cancel &&
									actionBtnResTxt != R.string.button_action_cancel ) {
							
									if(progressPos == pos) {
								
										if(layoutProgress.getVisibility() == View.VISIBLE) {
									
											progressPos = -1;
											scroll.fullScroll(ScrollView.FOCUS_DOWN);
											layoutProgress.startAnimation(animPushDown);
										}
								
									} else {
								
										if(layoutProgress.getVisibility() == View.VISIBLE)
											layoutProgress.setVisibility(View.INVISIBLE);
									}
							
								} else {
							
									if(layoutProgress.getVisibility() != View.VISIBLE) {
										scroll.fullScroll(ScrollView.FOCUS_DOWN);
										labelStatusInfo.setText(R.string.pull_to_refresh_refreshing_label);
										layoutProgress.startAnimation(animPushUp);
										layoutProgress.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					
						public void run1() {						
						
							visibleState(ELayoutState.Details);
						}
					});
				}
			}
		};
		
		return;
	}

	/**
	 * One lock per fragment, shared by the worker pass and the UI pass of runnableUpdateUI.
	 */
	private Object _updateLock = new Object();

	/**
	 * Tablets in landscape get the selected-item colour, and every other layout gets colour 0.
	 * Exceptions are swallowed, for example the one thrown when getView() is still null.
	 */
	public void updateBackgroundColor() {
		int color = 0;
		try {
			if(PMTUtils.isTablet(getActivity()) && !PMTUtils.isPortrait(getActivity())) {
				color = getResources().getColor(R.color.item_purchase_selected);
			}
			getView().setBackgroundColor(color);
		} catch (Exception e) {

		}
	}

	/**
	 * Refreshes the pack already shown, after the base-class update.
	 */
	@Override
	public void updateData() {
		
		super.updateData();
						
		updateData(pos); //update d/ed/pb/btnAction
	}

	/**
	 * Ignores progress for any other pack. A negative value switches to an indeterminate bar and
	 * hides the percent; for example, 42 sets the bar to 42 and shows "42 %". The status text is
	 * set in both cases.
	 */
	public void updateProgress(int id, int progress, String langStatus)
	{
		if(id != this.pos)
			return;

		if(progress >= 0) {
			
			this.progress.setIndeterminate(false);
			this.progress.setProgress(progress);
			
			labelPercent.setVisibility(View.VISIBLE);
			labelPercent.setText(String.valueOf(progress).concat(" %"));
			
		} else {

			this.progress.setIndeterminate(true);
			labelPercent.setVisibility(View.INVISIBLE);
		}
		
		labelStatusInfo.setText(langStatus);
	}

	/**
	 * Set by onInitUI; a thread started before then has no target and does nothing.
	 */
	private Runnable runnableUpdateUI;

	/**
	 * Stores the index before starting the thread, so the runnable reads the new pack. Each call
	 * starts its own low-priority thread, and _updateLock keeps their passes from overlapping.
	 */
	public void updateData(int pos) {

		updateBackgroundColor();
		
		this.pos = pos;

		Thread th = new Thread(runnableUpdateUI);
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

}
