/*
 * Shows a phrase's source and target text full-screen from intent extras, hiding whichever one is
 * missing. When the auto-close extra is present, an orientation listener closes the screen once
 * the device goes from landscape back to portrait. While the activity is in the foreground, a
 * "close_childs" broadcast finishes it and push broadcasts open a message dialog. Leaving through
 * back or the close button hands any orientation extra back to the caller.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.R;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

public class ShowTextActivity extends GAActivity {
    
	/**
	 * Used as the result code, not a request code, in setResult.
	 */
	public static final int RESULT_ID = 1000;
	public static final String EXTRA_SOURCE_TEXT = "source";
    public static final String EXTRA_TARGET_TEXT = "target";
    public static final String EXTRA_AUTO_CLOSE = "autoclose";
    public static final String EXTRA_ORIENTATION = "orientation";
    OrientationEventListener mOrientationListener;
 
    private boolean _autoClose = false;
    private int m_nOrientation = 0;
    
    /**
     * Registered in onResume and removed in onPause, so it reacts only while the activity is in
     * the foreground.
     */
    BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().compareTo("close_childs") ==0)
				finish();
			else if (intent.getAction().compareTo(PromtParseReceiver.BROADCAST_PUSH_MSG) == 0 && intent.getExtras() != null &&
					 intent.getExtras().get("Promt.PushData") != null) 
						PromtPush.showPushMessageDlg(context, intent, (String) intent.getExtras().get("Promt.PushData"));
		}
	};

	private void registerPushReceiver() {
		IntentFilter intentFilter = new IntentFilter(PromtParseReceiver.BROADCAST_PUSH_MSG);
		intentFilter.addAction("close_childs");
		registerReceiver(broadcastPushReceiver, intentFilter);
	}

	private void unregisterPushReceiver() {
		unregisterReceiver(broadcastPushReceiver);
	}


	@Override
	public void onBackPressed() {
		// The result is set before the superclass finishes the activity, so it reaches the caller.
		setResult();

		super.onBackPressed();
	}

	public void onCloseClick(View v)
	{
		setResult();

		finish();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pb_show_text);
                
        Intent intent = getIntent();
        if (intent == null)
            return;

        TextView source = (TextView) findViewById(R.id.source);
        TextView target = (TextView) findViewById(R.id.target);

        String sourceText = intent.getStringExtra(EXTRA_SOURCE_TEXT);
        
        if (sourceText != null) {
        	source.setVisibility(View.VISIBLE);
        	source.setText(sourceText);
        } else {
        	source.setVisibility(View.GONE);
        }
        String targetText = intent.getStringExtra(EXTRA_TARGET_TEXT);
        if (targetText != null) {
        	target.setVisibility(View.VISIBLE);
        	target.setText(targetText);
        	// When both texts are shown, the source is made bold to set it apart.
        	if (sourceText != null)
        		source.setTypeface(source.getTypeface(),Typeface.BOLD);
        } else {
        	target.setVisibility(View.GONE);
        }

        // Any non-null string value turns on auto-close; the value itself is not read.
        if (intent.getStringExtra(EXTRA_AUTO_CLOSE) != null ){
        	_autoClose  = true;
        	try {
        		// Close the activity when the device returns to portrait
        		mOrientationListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_NORMAL) {
        			
        			@Override
        			public void onOrientationChanged(int orientation) {
        				int m_nTemp = m_nOrientation;
        				if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
        					return;

        				// Angles within 45° of 0 or 180 count as portrait (0), and the ranges
        				// around 90 and 270 count as landscape (1). Exactly 135 or 225 match
        				// neither and keep the previous value. Because the start value is 0, the
        				// screen closes only after landscape was seen, such as 100° followed by
        				// 10°.
        				if ((orientation >= 315 || orientation <= 45 )
        						|| (orientation > 135 && orientation < 225))
        					m_nTemp = 0;
        				else if ((orientation > 225 && orientation < 315)
        						|| (orientation > 45 && orientation < 135))
        					m_nTemp = 1;

        				if (m_nOrientation != m_nTemp) {
        					m_nOrientation = m_nTemp;        				
        					if (m_nOrientation == 0)
        						finish();        			
        				}
        			}
        		};
        		
        	} catch(Exception ex) {};
        }  
    }

    @SuppressLint("InlinedApi")
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if (hasFocus) {
    		// Builds full-screen flags by API level; below Jelly Bean none are added, so nothing
    		// is set.
    		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
    			int newUiOptions = 0;
    			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
    				newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
    			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT))
    				newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    			if (newUiOptions > 0)
    				getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    		}        	
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	if (mOrientationListener != null)
    		mOrientationListener.disable();
		unregisterPushReceiver();
	}
    
    @Override
    public void onResume() {
    	super.onResume();
        // Enabled only when the device can detect orientation, so without a sensor auto-close
        // never fires.
        if (mOrientationListener != null && mOrientationListener.canDetectOrientation() == true)
            mOrientationListener.enable();
		registerPushReceiver();
    }
     
    @Override
    protected void onStart()
    {
      super.onStart();
    	ActivityLifeCounter.onStart();
    }

    @Override
    protected void onStop()
    {
      super.onStop();
        ActivityLifeCounter.onStop();
    }
    
     /**
      * Sets a result only when the launching intent carried EXTRA_ORIENTATION other than -1; an
      * intent with orientation 2 returns code 1000 and an intent holding orientation 2.
      */
     protected void setResult() {

		if (getIntent().getExtras()!=null)
			 {
				int ori = getIntent().getExtras().getInt(EXTRA_ORIENTATION, -1);
				if (ori != -1)
				{
					Intent intent = new Intent();
					intent.putExtra(EXTRA_ORIENTATION, ori);
					setResult(RESULT_ID,intent);
				}
		 }

    }
}
