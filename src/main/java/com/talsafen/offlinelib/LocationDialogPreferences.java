/*
 * Provides a settings dialog for choosing whether app data lives in internal storage or on the
 * external SD card. When the dialog is built, it checks the current location and shows free space
 * for each option. It disables the card option if there is no card, and disables the opposite
 * location if the current data folder would not fit there. Picking the other radio button starts a
 * background availability check and then DataLocationManager.dialogChangeLocation. Through the
 * callbacks of that call, the app's connector is closed before the move and restarted after it.
 * _curLocation and _lockEvent let the dialog put the radio selection back when a check or a move
 * fails.
 */
package com.talsafen.offlinelib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.FeedBackSysInfo;

import java.io.File;

public class LocationDialogPreferences extends DialogPreference {
	/**
	 * While this is null, the before and after hooks do nothing; it is set through setApplication.
	 */
	PMTApplication _app = null;
	/**
	 * Holds the radio id of the committed location and is used to revert the selection; it stays 0
	 * until the dialog view is created.
	 */
	int _curLocation = 0;

	public LocationDialogPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.location_dialog_preferences);
	}

	/**
	 * Any id other than the card button maps to internal storage.
	 */
	DataLocationManager.DataLocation getLocation(int id) {
		if (R.id.locationCard == id)
			return DataLocationManager.DataLocation.LocationExternal;
		else if (R.id.locationDevice == id)
			return DataLocationManager.DataLocation.LocationInternal;
		return DataLocationManager.DataLocation.LocationInternal;
	}

	/**
	 * Returns the size of the current data folder in megabytes, for example 52428800 bytes gives
	 * 50.0; any failure while measuring gives 0.
	 */
	private double getNeedSpace(DataLocationManager.DataLocation loc)
	{
		double size;
		try {
			File file = new File(DataLocationManager.getDataLocationPath(getContext()));
			size = getFolderSize(file);
		}
		catch (Exception e) {
			return 0;
		}

		double mb = size / 1048576;
		return mb;
	}

	/**
	 * Compares the current data folder size in bytes with the free space at the target, so an
	 * equal size passes. If measuring throws, it also returns true.
	 */
	private boolean checkFreeSpace(DataLocationManager.DataLocation toLoc) {
		long freeSpace = 0;

		if (toLoc == DataLocationManager.DataLocation.LocationExternal)
			freeSpace = FeedBackSysInfo.getExternalSDFreeSpace(getContext(), DataLocationManager.getDataLocationPath(getContext(), DataLocationManager.DataLocation.LocationExternal));
		else
			freeSpace = FeedBackSysInfo.getInternalFreeSpace(getContext());

		try {
			File file = new File(DataLocationManager.getDataLocationPath(getContext()));
			long size = getFolderSize(file);
			if (size > freeSpace)
				return false;
		}
		catch (Exception e) {}
		return true;
	}

	/**
	 * Cuts the path at "Android/data" so the label shows the card root, for example
	 * "/storage/card/Android/data/x" becomes "/storage/card/"; a path without that marker is
	 * returned unchanged.
	 */
	private String getExternalSDCardPath()
	{
		String res = DataLocationManager.getDataLocationPath(getContext(), DataLocationManager.DataLocation.LocationExternal);

		int pos = res.indexOf("Android/data");
		if ( -1 != pos)
			res = res.substring(0, pos);

		return res;
	}

	/**
	 * Divides by 1024 up to three times, so 3221225472 bytes become 3145728 KB, then 3072 MB, then
	 * 3 GB, shown as "3.00" with the GB unit.
	 */
	private String getFreeSpaceStr(DataLocationManager.DataLocation loc)
	{
		String res = "";
		long freeSpace = 0;

		if (loc == DataLocationManager.DataLocation.LocationExternal)
			freeSpace = FeedBackSysInfo.getExternalSDFreeSpace(getContext(), DataLocationManager.getDataLocationPath(getContext(), DataLocationManager.DataLocation.LocationExternal));
		else
			freeSpace = FeedBackSysInfo.getInternalFreeSpace(getContext());

		String units = null;
		double dlonge = freeSpace;

		if (dlonge >= 1024) {
			dlonge = dlonge / 1024;
			units = getContext().getString(R.string.copy_data_kb);
			if (dlonge >= 1024) {
				dlonge = dlonge / 1024;
				units = getContext().getString(R.string.copy_data_mb);
				if (dlonge >= 1024) {
					dlonge = dlonge / 1024;
					units = getContext().getString(R.string.copy_data_gb);
				}
			}
		}

		res = String.format(getContext().getResources().getString(R.string.copy_data_space), String.format("%.2f %s", dlonge, units));
		return res;
	}

	/**
	 * Closes the connector and notifies the application before the data moves; exceptions are
	 * swallowed so the move can still go ahead.
	 */
	protected void beforeChangeLocation()
	{
		if (_app == null)
			return ;

		try {
			_app.getConnector(getContext()).close();
			_app.beforeChangeDataPath();
		}
		catch (Exception e) {}
	}

	/**
	 * Restarts the connector and refreshes the application's data location, both after a
	 * successful move and when a failed move is reverted.
	 */
	protected void afterChangeLocation() {
		if (_app == null)
			return ;

		try {
			_app.getConnector(getContext()).restart();
			_app.updateDataLocation();
		}
		catch (Exception e) {}
	}

	/**
	 * Called from doInBackground. It refuses while the language pack helper is running an action.
	 * For a move to the card, it also refuses when direction updates are pending. Errors in
	 * loading or checking are only logged and do not block the move.
	 */
	protected boolean checkAvailableLocation(DataLocationManager.DataLocation toLoc) {
		if (LanguagePackHelper.isHelperStateRunAction()) {
			Dialogs.show(getContext(), null, "", R.string.copy_data_warn_setup, new int[]{R.string.cancel});
			return false;
		}

		if (toLoc == DataLocationManager.DataLocation.LocationExternal) {
			LanguagePackHelper.EContentResult res = LanguagePackHelper.EContentResult.None;
			try {
				LanguagePackHelper.loadDetailsLangPack(getContext(), false, true, true);
			} catch (Exception e) {
				Log.d(LocationDialogPreferences.class.getCanonicalName(), e.toString());
			}

			try {
				res = LanguagePackHelper.checkNeedDirectionsUpdate( getContext() );

				Log.d(LocationDialogPreferences.class.getCanonicalName(), "LanguagePackHelper.checkNewLangPack:" + res.toString());
				if (res == LanguagePackHelper.EContentResult.HasUpdates) {
					Dialogs.show(getContext(), null, "", R.string.copy_data_warn, new int[]{R.string.cancel});
					return false;
				}
			} catch (Exception e) {
				Log.d(LocationDialogPreferences.class.getCanonicalName(), e.toString());
			}
		}

		return true;
	}

	/**
	 * Sums file lengths recursively; a null or missing directory gives 0.
	 */
	private long getFolderSize(File dir) {
	    long size = 0;
	    if (dir != null && dir.exists()) {
		    for (File file : dir.listFiles()) {
		    	if (file != null) {
		    		if (file.isFile()) {
		                size += file.length();
		            }
		            else
		                size += getFolderSize(file);
		    	}
	        }
	    }
	    return size;
	}

	@Override
    public View onCreateDialogView() {
		View view = super.onCreateDialogView();

		final RadioGroup rg = ((RadioGroup) view.findViewById(R.id.locationGroup));

		// Assigns _curLocation in the same expression that checks the matching button.
		DataLocationManager.DataLocation loc = DataLocationManager.getDataLocation(getContext());
		if (loc == DataLocationManager.DataLocation.LocationInternal)
			rg.check(_curLocation = R.id.locationDevice);
		else
			rg.check(_curLocation = R.id.locationCard);

		{
			TextView tv = (TextView) view.findViewById(R.id.txtDevice);
			String s = getContext().getString(R.string.copy_data_internal_subtitle) + "\n";
			s += getFreeSpaceStr(DataLocationManager.DataLocation.LocationInternal);
			tv.setText(s);
		}

		{
			TextView tv = (TextView) view.findViewById(R.id.txtCard);
			String s = getExternalSDCardPath() + "\n";
			s += getFreeSpaceStr(DataLocationManager.DataLocation.LocationExternal);
			tv.setText(s);
		}

		if (!DataLocationManager.isExternalSDCardExist(getContext())) {
			((RadioButton) view.findViewById(R.id.locationCard)).setEnabled(false);
			((TextView) view.findViewById(R.id.txtCard)).setText(R.string.copy_data_nosd);
		}
		else {
			// The target is always the opposite of the current location; if the data does not fit
			// there, that option is disabled and its label shows the megabytes needed.
			DataLocationManager.DataLocation toLoc =
					DataLocationManager.getDataLocation(getContext()) == DataLocationManager.DataLocation.LocationInternal ? DataLocationManager.DataLocation.LocationExternal : DataLocationManager.DataLocation.LocationInternal;
			if (checkFreeSpace(toLoc) == false) {
				double dSpace = getNeedSpace(toLoc);

				if (toLoc == DataLocationManager.DataLocation.LocationExternal) {
					((RadioButton) view.findViewById(R.id.locationCard)).setEnabled(false);
					((TextView) view.findViewById(R.id.txtCard)).setText(String.format(getContext().getString(R.string.copy_data_nomem), dSpace));
				} else {
					((RadioButton) view.findViewById(R.id.locationDevice)).setEnabled(false);
					((TextView) view.findViewById(R.id.txtDevice)).setText(String.format(getContext().getString(R.string.copy_data_nomem), dSpace));
				}
			}
		}

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// While true, the listener ignores the check changes made by this code when it reverts
			// the selection.
			private boolean _lockEvent = false;

			@Override
			public void onCheckedChanged(RadioGroup group, final int checkedId) {
				final DataLocationManager.DataLocation loc = getLocation(checkedId);

				if (_lockEvent)
					return;

				// Ignores re-selecting the committed button or a location that is already active.
				if (_curLocation == checkedId)
					return;

				if (loc == DataLocationManager.getDataLocation(getContext()))
					return;

				// Runs the availability checks off the UI thread behind a progress dialog.
				AsyncTask<Void, Void, Boolean> async_task = new AsyncTask<Void, Void, Boolean>() {
					ProgressDialog _progress = null;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();

						_progress = Dialogs.showProgress(getContext());
					}

					@Override
					protected Boolean doInBackground(Void...voids) {
						try {
							return checkAvailableLocation(loc);
						}
						catch (Exception e)
						{
							return false;
						}
					}

					@Override
					protected void onPostExecute(Boolean aBoolean) {
						super.onPostExecute(aBoolean);

						if (_progress != null) Dialogs.closeProgress(_progress);
						_progress = null;

						// When a check fails, the radio goes back to the committed location
						// without starting another check.
						if (!aBoolean) {
							_lockEvent = true;
							rg.check(_curLocation);
							_lockEvent = false;
						} else {
							// onBeforeChangeLocation overwrites _curLocation, so the previous id
							// is kept here to restore it if the move fails.
							final int prevLocation = _curLocation;
							DataLocationManager.dialogChangeLocation(getContext(), loc, new DataLocationManager.IChangeLocationCB() {

								@Override
								public void onAfterChangeLocation(boolean isSuccess) {
									PMTApplication app = _app;
									if (app != null)
										app.setDataLocationChanging(false);

									if (!isSuccess) {
										// Reverts only if this attempt is still the committed one.
										if (_curLocation == checkedId) {
											_curLocation = prevLocation;
											_lockEvent = true;
											rg.check(_curLocation);
											_lockEvent = false;
											afterChangeLocation();
										}
										return;
									}

									// Records the offline directions folder as "/offline" under
									// the new data path.
									OfflineDirectionsController.saveInstalledPath(getContext(), DataLocationManager.getDataLocationPath(getContext()) + "/offline");

									callChangeListener(DataLocationManager.getDataLocation(getContext()));
									LocationDialogPreferences.this.onClick();
									getDialog().dismiss();
									afterChangeLocation();
								}

								@Override
								public boolean onBeforeChangeLocation() {
									beforeChangeLocation();
									_curLocation = checkedId;
									PMTApplication app = _app;
									if (app != null)
										app.setDataLocationChanging(true);

									return true;
								}

							}, new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface arg0) {
								}
							});
						}
					}
				};

				async_task.execute();
			}
		});

		return view;

	}

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        
        // Removes the positive button, so only picking a location starts a change.
        builder.setPositiveButton(null, null);
    }
    
    @Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}
    
	/**
	 * Must be called before the dialog is used, or the connector hooks and the changing flag are
	 * skipped.
	 */
	public void setApplication(PMTApplication app) {
		_app = app;
	}
}
