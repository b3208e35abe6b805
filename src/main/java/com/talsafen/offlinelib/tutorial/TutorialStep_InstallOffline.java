/*
 * Offline-data step. While OfflineConnector reports that setup is needed, it shows a loading image
 * and progress bar and disables the activity's Next button. A receiver registered when the view is
 * created waits for the load-stop broadcast, then switches to the ready state and enables Next
 * again; it is unregistered in onDestroy. The view fields are set in onCreateView before the
 * receiver is registered, because the receiver writes to them.
 */
package com.talsafen.offlinelib.tutorial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsafen.offlinelib.OfflineConnector;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTActivityHelper;

public class TutorialStep_InstallOffline extends TutorialBaseStep
{
	ImageView _image;
	ProgressBar _pbarSearch;

	TextView _textMsg;

	/**
	 * Next button of the hosting activity, not of this fragment's layout; disabling it keeps
	 * TutorialActivity.onNext from being reached until loading ends.
	 */
	Button _btnNext;
	SharedPreferences _prefsUser;

	/**
	 * LOAD_DATA_STOP switches to the ready image and text and re-enables
	 * Next. LOAD_DATA_START leaves the page as it is.
	 */
	BroadcastReceiver _br = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!PMTActivityHelper.LOAD_DATA_STOP.equals(intent.getAction()))
				return;
			_image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tutorial_offline));
			_pbarSearch.setVisibility(View.GONE);
			_textMsg.setText(getActivity().getResources().getText(R.string.tutorial_step_offline_1));

			_btnNext.setEnabled(true);
		}
	};

	public TutorialStep_InstallOffline()
	{
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of fragment TutorialStep_InstallOffline.
	 */
	public static TutorialStep_InstallOffline newInstance()
	{
		TutorialStep_InstallOffline fragment = new TutorialStep_InstallOffline();
		return fragment;
	}

	private void startReceiver()
	{
		// регистрация BROADCAST
		IntentFilter filter = new IntentFilter();
		filter.addAction(PMTActivityHelper.LOAD_DATA_START);
		filter.addAction(PMTActivityHelper.LOAD_DATA_STOP);

		getActivity().registerReceiver(_br, filter);
	}

	private void stopReceiver()
	{
		getActivity().unregisterReceiver(_br);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.tutorial_step_install_offline, container, false);

		_image = (ImageView) v.findViewById(R.id.image);
		_pbarSearch = (ProgressBar) v.findViewById(R.id.pbarSearch);
		_textMsg = (TextView) v.findViewById(R.id.textMsg);
		// Looked up through the activity because the button belongs to the activity layout.
		_btnNext = (Button) getActivity().findViewById(R.id.btnNext);

		_prefsUser = getActivity().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
		// Sets the install-all flag to 1 every time the view is created, before the loading check.
		_prefsUser.edit().putInt("PREF_INSTALL_ALL_DIALOG", 1).commit();
		// When no setup is needed, the layout's own image and text stay and Next stays enabled.
		if (OfflineConnector.isNeedInitDlg(getActivity()))
		{
			_image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tutorial_offline1));
			_textMsg.setText(getActivity().getResources().getText(R.string.loading_alert));

			_pbarSearch.setVisibility(View.VISIBLE);
			// Raised so the bar is drawn above its siblings, the image included.
			_pbarSearch.bringToFront();

			_btnNext.setEnabled(false);
		}

		// Registered after the fields above are set, since the receiver writes to them.
		startReceiver();

		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (getDialog() == null)
		{
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Unregisters the receiver registered in onCreateView.
		stopReceiver();
	}

	@Override
	public void onChangePermission()
	{
	}
}
