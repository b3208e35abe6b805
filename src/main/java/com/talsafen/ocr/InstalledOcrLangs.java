/*
 * Shows the installed OCR language packs in a two-section list. Packs whose server version differs
 * from the local one appear under an update header, and all others under an uninstall header.
 * Checking rows fills an update or uninstall selection, and the header button acts on that
 * selection after a confirmation dialog. Updates go to OcrContentManager.installOcrData, or an
 * ACTION_STOP broadcast while an install runs, and uninstalls run on a background task behind a
 * progress dialog. The list is rebuilt on resume, after an uninstall and on each ACTION_INSTALLED
 * broadcast, and every change sets the activity result to RESULT_FIRST_USER.
 */
package com.talsafen.ocr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrContentManager.OcrState;
import com.talsafen.ocr.content.OcrInstallerService;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.Slid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InstalledOcrLangs extends Fragment implements View.OnClickListener {
	/**
	 * Mixed rows for the adapter: String entries are section headers, and OcrLanguageData entries
	 * are language rows.
	 */
	private List<Object>        _phraseBookList;
	private OcrDataAdapter      _adapter;
	/**
	 * True when the list starts with the update section, so the header at position 0 gets the
	 * update/cancel button.
	 */
	private boolean             _hasUpdate      = false;
	/**
	 * Running sum of getFileSize over _selectedToUpdate, kept in step by the row click listener
	 * and inserted into the install warning text.
	 */
	private float               _updateSize     = 0;
	private List<OcrLanguageData>  _selectedToUpdate;
	private List<OcrLanguageData>  _selectedToUninstall;

	/**
	 * Stored as the header button's tag so onClick can tell which action was pressed.
	 */
	private final static int TAG_UPDATE     = 0;
	private final static int TAG_UNINSTALL  = 1;
	private ProgressDialog _progressDialog;

	/**
	 * Numeric language id to display name, built on first use by fillLangName.
	 */
	HashMap<Integer, String> mDirName = null;
	private void fillLangName() {
		if (mDirName == null) {
			mDirName = new HashMap<Integer, String>();
			
			// Each entry of R.array.Langs refers to a string array whose element 0 is a numeric id
			// and element 1 the display name; entries without a resource id are skipped.
			TypedArray resArr = getResources().obtainTypedArray(R.array.Langs);
			for (int i = 0; i<resArr.length(); i++) {
				int langId = resArr.getResourceId(i, 0);
				if (langId > 0) {
					String[] value = getResources().getStringArray(langId);
					mDirName.put(Integer.parseInt(value[0]), value[1]);
					String name = value[2];
					String nameEng = "";
					if (value.length > 3) {
						nameEng = value[3];
					}
				}
			}
			resArr.recycle();
		}
	}
	
	/**
	 * Returns null when the id has no entry in the Langs resources.
	 */
	private String getLangName(Slid lang) {
		if (mDirName == null) {
			fillLangName();
		}
		return mDirName.get(lang.Id());
	}
	
	private void hideProgressDialog(){
		// The reference is cleared after dismissing, so a second call, for example from onPause
		// after onPostExecute, does nothing.
		if (_progressDialog != null && _progressDialog.isShowing() )  {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Only header buttons use this listener, and getView always gives them an Integer tag.
		if ((Integer)v.getTag() == TAG_UPDATE) {
			// While an install is running the same button reads Cancel, so it broadcasts
			// ACTION_STOP instead of asking again.
			if (!OcrContentManager.hasInstallingOcr()) {

				String info = String.format(getString(R.string.ocr_install_warning), _updateSize);
				Dialogs.show(getActivity(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Marks the selection Updating and redraws, then starts the install
							// and resets the selection and its size.
							for (OcrLanguageData info:_selectedToUpdate){
								info.setState(OcrState.Updating);
							}
							_adapter.notifyDataSetChanged();

							OcrContentManager.installOcrData(getActivity(),_selectedToUpdate);
							_selectedToUpdate.clear();
							_updateSize = 0;
							getActivity().setResult(Activity.RESULT_FIRST_USER);
						}
					}
				}, getString(R.string.attention), info, new String[]{getString(R.string.resume),getString(R.string.cancel)});
			} else {
				getActivity().sendBroadcast(new Intent(OcrInstallerService.ACTION_STOP));
			}
		}
		else if ((Integer)v.getTag() == TAG_UNINSTALL) {
			Dialogs.show(getActivity(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// Rows are marked NotInstalled before the background removal starts.
						for (OcrLanguageData info : _selectedToUninstall) {
							info.setState(OcrState.NotInstalled);
						}

						new AsyncTask<Void, Void, Boolean>() {

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								// Runs on the UI thread before the work; the dialog is kept in
								// _progressDialog so hideProgressDialog, here or from onPause, can
								// dismiss it.
								_progressDialog = Dialogs.showProgress(getActivity(),R.string.ocr_uninstalling);
							}

							@Override
							protected Boolean doInBackground(Void... arg0) {
								// Runs off the UI thread; a false result leads to the error dialog
								// in onPostExecute.
								return OcrContentManager.uninstallingOcrData(getActivity(), _selectedToUninstall);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								hideProgressDialog();
								if (!result) {
									Dialogs.show(getActivity(), null, getString(R.string.err_unknown), R.string.ocr_fail_uninstall, new int[0]);
								}
								// The list is rebuilt from what getInstalledOcrData reports after
								// the removal, not from the old rows.
								_selectedToUninstall.clear();
								updateContent();
								getActivity().setResult(Activity.RESULT_FIRST_USER);
							}

						}.execute();

					}
				}
			}, getString(R.string.attention), R.string.ocr_uninstall_warning, new int[]{R.string.resume,R.string.cancel});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_installed, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		hideProgressDialog();
		// Paired with the registration in onResume, so broadcasts are handled only while the
		// fragment is resumed.
		getActivity().unregisterReceiver(_updatedOcrData);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// All list and selection state is recreated on each resume, so selections made before a
		// pause are dropped.
		_adapter = new OcrDataAdapter();
		_phraseBookList = new ArrayList<Object>();

		_selectedToUpdate           = new ArrayList<>();
		_selectedToUninstall        = new ArrayList<>();
		_updateSize                 = 0;
		updateContent();
		
		getActivity().registerReceiver(_updatedOcrData, new IntentFilter(OcrInstallerService.ACTION_INSTALLED));
	}

	private BroadcastReceiver _updatedOcrData = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the list whenever the installer reports installed data.
			updateContent();
			getActivity().setResult(Activity.RESULT_FIRST_USER);
		}
	};

	/**
	 * Example: installed en v1 and de v2 against server en v2 and de v2 gives [update header,
	 * server en, uninstall header, local de]. Only the update entries come from the server list.
	 */
	public void updateContent() {
		_phraseBookList.clear();
		_hasUpdate = false;
		getActivity().findViewById(R.id.tvNoInstalled).setVisibility(View.GONE);
		
		List<OcrLanguageData> installed = OcrContentManager.getInstalledOcrData(getActivity());
		if (installed != null && !installed.isEmpty()) {
			List<OcrLanguageData> forUpdate = new ArrayList<OcrLanguageData>();
			if (OcrContentManager.getServerOcrData() != null) {
				for (OcrLanguageData serverData : OcrContentManager.getServerOcrData()) {
					for (OcrLanguageData localData : installed) {
						try {
							// A pack needs an update when the language matches and the version
							// strings differ in any way, newer or older.
							if (localData.getLang().equals(serverData.getLang()) && !localData.getVersion().equals(serverData.getVersion())) {
								serverData.setState(OcrState.HasUpdate);
								forUpdate.add(serverData);
							}
						} catch (final NullPointerException err) {
							err.printStackTrace();
						}
					}
				}
			}

			if (!forUpdate.isEmpty()) {
				_phraseBookList.add(getString(R.string.ocr_header_need_update));
				_phraseBookList.addAll(forUpdate);
				_hasUpdate = true;
				// Drops installed entries equal to an update entry, by OcrLanguageData.equals, so
				// the second section holds what remains.
				installed.removeAll(forUpdate);
			}

			if (!installed.isEmpty()) {
				_phraseBookList.add(getString(R.string.ocr_header_updated));
				_phraseBookList.addAll(installed);
			}
			// The adapter is set again on each rebuild so the ListView reads the new contents.
			ListView listView = (ListView) getActivity().findViewById(R.id.lvInstalled);
			listView.setAdapter(_adapter);
		} else {
			// A null or empty installed list shows the no-installed message and detaches the
			// adapter.
			TextView textView = (TextView) getActivity().findViewById(R.id.tvNoInstalled);
			textView.setVisibility(View.VISIBLE);
			textView.setText(R.string.no_installed_ocr);

			ListView listView = (ListView) getActivity().findViewById(R.id.lvInstalled);
			listView.setAdapter(null);
		}
	}

	// Adapters
	private class OcrDataAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _phraseBookList.size();
		}

		@Override
		public Object getItem(int position) {
			// A position out of range yields null; getItemViewType then reports type 1 and getView
			// returns convertView unchanged.
			try {
				return _phraseBookList.get(position);
			} catch (Exception err) {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Headers are type 0 and language rows type 1, so recycled views are reused only for
			// the same kind of row.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position) instanceof String ? 0 : 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Object o = getItem(position);
			if (o instanceof String) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ocr_data_item_header, null);
				}
				TextView header = (TextView) convertView.findViewById(R.id.header);
				header.setText((String) o);

				// Only the first header carries the update action, and only when an update section
				// exists. The update button is enabled while an install runs, to cancel it, or
				// when something is selected; the uninstall button only when something is
				// selected.
				final boolean update = _hasUpdate && position == 0;
				Button button = (Button) convertView.findViewById(R.id.btnInstalledHeaderTitle);
				button.setText(getString(update ? (OcrContentManager.hasInstallingOcr() ? R.string.cancel : R.string.update) : R.string.uninstall));
				button.setEnabled(update ? (OcrContentManager.hasInstallingOcr() || !_selectedToUpdate.isEmpty()): !_selectedToUninstall.isEmpty());
				button.setTag(update ? TAG_UPDATE : TAG_UNINSTALL);
				button.setOnClickListener(InstalledOcrLangs.this);
			} else if (o instanceof OcrLanguageData) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ocr_data_item, null);
				}

				final OcrLanguageData info = (OcrLanguageData) o;

				// A row being installed is shown checked with its checkbox disabled.
				boolean installing = info.getState() == OcrState.Installing;
				String strLang = getLangName(Slid.FromRFCPrefix(info.getId()));
				// With no name found, idLang keeps whatever text the inflated or recycled view
				// already held.
				if (strLang!=null && !strLang.isEmpty()) {
					((TextView) convertView.findViewById(R.id.idLang)).setText(strLang);
				}

				String strDescr = String.format(getString(R.string.ocr_descr), info.getFileSize(), info.getVersion());
				((TextView) convertView.findViewById(R.id.idInfo)).setText(strDescr);

				final CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.cbOcrLangItem);
				cbSelect.setEnabled(!installing);
				cbSelect.setChecked(installing || _selectedToUpdate.contains(o) || _selectedToUninstall.contains(o));

				// Shared by the row and its checkbox. A checkbox click has already toggled the
				// box, while a row click toggles it here unless it is disabled. HasUpdate rows go
				// to the update selection along with their size, and all others go to the
				// uninstall selection.
				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean checked = cbSelect.isChecked();
						if (!(v instanceof CheckBox)) {
							if (!cbSelect.isEnabled()) {
								return;
							}
							cbSelect.setChecked(checked = !checked);
						}

						if (info.getState() == OcrState.HasUpdate) {
							if (checked) {
								_selectedToUpdate.add(info);
								_updateSize += info.getFileSize();
							} else {
								_selectedToUpdate.remove(info);
								_updateSize -= info.getFileSize();
							}
						} else {
							if (checked) {
								_selectedToUninstall.add(info);
							} else {
								_selectedToUninstall.remove(info);
							}
						}

						// Redraws the headers too, so the header button's enabled state follows
						// the selection.
						OcrDataAdapter.this.notifyDataSetChanged();
					}
				};
				cbSelect.setOnClickListener(listener);
				convertView.setOnClickListener(listener);
			}

			return convertView;
		}

	}

}
