/*
 * Shows one clickable message banner at the bottom centre of an activity's window. The banner goes
 * away when tapped, after DELAY_CLOSING, or on an explicit close(). show() reserves the single
 * slot through isShowing, builds the banner on the UI thread, attaches it to the decor view and
 * starts a background Timer. All state is static, so at most one banner exists per process.
 * close() resets every field so the next show() can proceed.
 */
package com.talsafen.offlinelib;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class PopupMsg {
	/**
	 * Milliseconds before the Timer posts close(true); 10000 ms is 10 s.
	 */
	public static final long DELAY_CLOSING = 10000; // 10 sec
	
	private static boolean isShowing = false;
	private static boolean cancel = false;
	private static ViewGroup rootView = null;
	private static FrameLayout frame = null;
	private static Timer timer = null;

	/**
	 * Cancels the auto-close timer and detaches the banner if it is still attached and visible.
	 * Exceptions are swallowed, and the finally block always clears the shared state, so even a
	 * failed close frees the slot for show().
	 */
	public static void close(boolean animate) {
		try {
			cancel = true;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (rootView != null) {
				if (frame != null) {
					if (rootView.indexOfChild(frame) != -1 && frame.getVisibility() == View.VISIBLE) {
						if (animate)
							startAnimation(frame, false);
						rootView.removeView(frame);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			isShowing = false;
			cancel = false;
			rootView = null;
			frame = null;
		}
	}

	public static void show(final Activity activity, final int text, final View.OnClickListener onClick) {
		try {
			// cancel is true only while close() runs; a show() that sees it clears it and returns
			// without showing.
			if(cancel) {
				cancel = false;
				return;
			}
			if (activity == null)
				return;
			if (!activity.getWindow().isActive())
				return; // not active app
			// isShowing is set before posting the UI-thread runnable and cleared only by close(),
			// so a later show() is ignored until then.
			synchronized (PopupMsg.class) {
				if(isShowing) 
					return;  // already showing
				isShowing = true;
			}
				
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Views may only be touched on the UI thread. Attaching to the root of the
						// decor view makes the banner float above the activity's content.
						rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
						frame = new FrameLayout(activity);
	                    View msgView = View.inflate(activity, R.layout.popup_notify, null);
	                    
	                    final TextView labelInfo = (TextView) msgView.findViewById(R.id.labelInfo);
	                    labelInfo.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Closes without animation first, then forwards to the caller's
								// listener, which may be null.
								close(false);
								if(onClick != null)
									onClick.onClick(v);
							}
						});
	                    // text is a string resource id; its contents are parsed as HTML, so markup
	                    // in the resource is rendered.
	                    labelInfo.setText(Html.fromHtml(activity.getString(text)));
				        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				        		ViewGroup.LayoutParams.WRAP_CONTENT);
				        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				        // Layout margins are in pixels, so the banner sits 250 px above the bottom
				        // edge.
				        params.bottomMargin = 250;
				        frame.addView(msgView);
				        rootView.addView(frame, params);
				        startAnimation(frame, true);
				        timer = new Timer(PopupMsg.class.getName());
						// The TimerTask runs on the Timer's own thread, so close(true) is posted
						// back to the UI thread.
						timer.schedule(new TimerTask() {          
							@Override
							public void run() {
								try {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											close(true);
										}
									});
								} catch(Exception e) {} 
							}
						}, DELAY_CLOSING);
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
		}
	}
	
	/**
	 * Slides the view vertically by its own height over 500 ms. Opening moves it from one height
	 * below (1) up to its place (0); closing does the reverse. setFillAfter keeps the final offset
	 * once the animation ends.
	 */
	public static void startAnimation(View view, boolean open) {
		float fromY = 1.f, toY = 0.f;
		if (!open) {
			fromY = 0.f;
			toY = 1.f;
		}
		try {
	        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.f, 
	        		Animation.RELATIVE_TO_SELF, 0.f, 
	        		Animation.RELATIVE_TO_SELF, fromY,
	        		Animation.RELATIVE_TO_SELF, toY);
	        animation.setDuration(500);
	        animation.setFillAfter(true);  
	        view.startAnimation(animation);
		} catch (Exception e) {}
	}
}
