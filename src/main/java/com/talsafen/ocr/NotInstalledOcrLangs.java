/*
 * Lists server OCR language packs that are not installed locally, under one header whose button
 * installs the checked packs after a confirmation, or broadcasts a stop request while an install
 * runs. onResume builds the list from OcrContentManager's server data, marks each entry
 * NotInstalled and registers a receiver for ACTION_INSTALLED. That receiver removes entries whose
 * state has become Installed and shows the no-new-data message once nothing is left. Row clicks
 * maintain the install selection and its total file size, which the confirmation message reports.
 */
package com.talsafen.ocr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrContentManager.OcrState;
import com.talsafen.ocr.content.OcrInstallerService;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.Slid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NotInstalledOcrLangs extends Fragment implements
		View.OnClickListener {
	private OcrDataAdapter _adapter;
	/**
	 * Sum of getFileSize over _selectedForInstall, updated by the row click listener and reset
	 * after an install starts.
	 */
	private float _selectedSize;
	private List<Object> _phraseBookList;
	private List<OcrLanguageData> _selectedForInstall;
	HashMap<Integer, String> mDirName = null;
	/**
	 * Registered in onResume and unregistered in onPause, so it runs only while the fragment is
	 * resumed.
	 */
	private BroadcastReceiver _installedOcrData = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (_phraseBookList != null) {

				Iterator<Object> iter = _phraseBookList.iterator();
				while (iter.hasNext()) {
					Object item = iter.next();
					if (item instanceof OcrLanguageData) {
						if (((OcrLanguageData) item).getState() == OcrState.Installed) {
							iter.remove();
						}
					}
				}

				// The header is always the first item, so a single remaining item is the bare
				// header; clearing it lets the empty message show.
				if (_phraseBookList.size() == 1) {
					_phraseBookList.clear();
				}

				if (_adapter != null) {
					_adapter.notifyDataSetChanged();
				}
			}

			if (_phraseBookList == null || _phraseBookList.isEmpty()) {
				TextView textView = (TextView) getActivity()
						.findViewById(R.id.tvNoInstalled);
				textView.setVisibility(View.VISIBLE);
				textView.setText(R.string.no_new_ocr);
			}
		}
	};

	/**
	 * Each entry of R.array.Langs refers to a string array whose element 0 is a numeric id and
	 * element 1 the display name; entries without a resource id are skipped.
	 */
	private void fillLangName() {
		if (mDirName == null) {
			mDirName = new HashMap<Integer, String>();

			TypedArray resArr = getResources()
					.obtainTypedArray(R.array.Langs);
			for (int i = 0; i < resArr.length(); i++) {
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
	/**
	 * Inserts the header at position 0 only when entries exist; getView gives the header's button
	 * the install action. Otherwise the no-new-data message is shown in upper case.
	 */
	private void updateContent() {
		if (!_phraseBookList.isEmpty()) {
			_phraseBookList.add(0,
					getString(R.string.ocr_header_not_installed));

			ListView listView = (ListView) getActivity()
					.findViewById(R.id.listItems);
			listView.setAdapter(_adapter);
		} else {
			TextView textView = (TextView) getActivity()
					.findViewById(R.id.tvNoInstalled);
			textView.setVisibility(View.VISIBLE);
			textView.setText(getResources().getString(R.string.no_new_ocr)
					.toUpperCase());
		}

	}

	@Override
	public void onClick(View v) {
		// The network check guards only starting an install; the cancel path in the else branch
		// broadcasts ACTION_STOP without it.
		if (!OcrContentManager.hasInstallingOcr()) {
			if (!PMTNetUtils.isNetworkConnected(getContext())) {
				Toast.makeText(getActivity(), R.string.error_access_network, Toast.LENGTH_LONG).show();
				return;
			}

		String info = String.format(getString(R.string.ocr_install_warning),
				_selectedSize);
		Dialogs.show(getActivity(),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// Entries set to Installing show the installing text and a
								// checked, disabled box. The install then starts, and the
								// selection and its size are reset.
								for (OcrLanguageData info : _selectedForInstall) {
									info.setState(OcrState.Installing);
								}
								_adapter.notifyDataSetChanged();
								OcrContentManager.installOcrData(
										getActivity(),
										_selectedForInstall);
								_selectedSize = 0;
								_selectedForInstall.clear();
								getActivity().setResult(
										Activity.RESULT_FIRST_USER);
							}

						}
					}, getString(R.string.attention), info, new String[] {
							getString(R.string.resume),
							getString(R.string.cancel) });
	} else {
			getActivity().sendBroadcast(
					new Intent(OcrInstallerService.ACTION_STOP));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ocr_data_fragment, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(_installedOcrData);
	}

	@Override
	public void onResume() {
		super.onResume();
		_selectedForInstall = new ArrayList<OcrLanguageData>();
		_selectedSize = 0;
		_phraseBookList = new ArrayList<Object>();

		// With no server data nothing is listed, the adapter stays null and updateContent is not
		// called, but the receiver is still registered below.
		if (OcrContentManager.getServerOcrData() != null) {
			List<OcrLanguageData> installed = OcrContentManager
					.getInstalledOcrData(getActivity());
			if (installed != null && !installed.isEmpty()) {
				for (OcrLanguageData serverData : OcrContentManager
						.getServerOcrData()) {
					// Matching is by language only, ignoring case and version, so a pack already
					// installed is left out even when the server has another version.
					boolean find = false;
					for (OcrLanguageData localData : installed) {
						if (localData.getLang().equalsIgnoreCase(
								serverData.getLang())) {
							find = true;
							break;
						}
					}
					if (!find) {
						_phraseBookList.add(serverData);
					}
				}
			} else {
				_phraseBookList.addAll(OcrContentManager.getServerOcrData());
			}

			// Every listed entry is reset to NotInstalled, clearing any state set earlier on these
			// objects.
			for (Object o : _phraseBookList) {
				if (o instanceof OcrLanguageData) {
					((OcrLanguageData) o).setState(OcrState.NotInstalled);
				}
			}

			// Created before updateContent, which sets it on the ListView.
			_adapter = new OcrDataAdapter();
			updateContent();
		}

		getActivity().registerReceiver(_installedOcrData,
				new IntentFilter(OcrInstallerService.ACTION_INSTALLED));
	}

	// Adapters
	private class OcrDataAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _phraseBookList.size();
		}

		@Override
		public Object getItem(int position) {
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
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position) instanceof String ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object o = getItem(position);

			if (o instanceof String) {
				if (convertView == null) {
					convertView = LayoutInflater.from(
							getActivity()).inflate(
							R.layout.ocr_data_item_header, null);
				}

				TextView header = (TextView) convertView
						.findViewById(R.id.header);
				header.setText((String) o);
				Button button = (Button) convertView.findViewById(R.id.btnInstalledHeaderTitle);
				// Reads Cancel while any install runs. The button is enabled when something is
				// selected or an install is running.
				button.setText(getString(OcrContentManager.hasInstallingOcr() ? R.string.cancel : R.string.install));
				button.setEnabled(!(_selectedForInstall.isEmpty() && !OcrContentManager.hasInstallingOcr()));
				button.setOnClickListener(NotInstalledOcrLangs.this);
			} else if (o instanceof OcrLanguageData) {
				if (convertView == null) {
					convertView = LayoutInflater.from(
							getActivity()).inflate(
											R.layout.ocr_data_item,
											null);
				}

				final OcrLanguageData info = (OcrLanguageData) o;

				String strLang = getLangName(Slid.FromRFCPrefix(info.getId()));
				if (strLang!=null && !strLang.isEmpty()) {
					((TextView) convertView.findViewById(R.id.idLang)).setText(strLang);
				}

				// An installing row shows the installing text in place of its size and version.
				final boolean installing = info.getState() == OcrState.Installing;
				String strDescr = String.format(
						getString(R.string.ocr_descr), info.getFileSize(),
						info.getVersion());
				((TextView) convertView.findViewById(R.id.idInfo))
						.setText(installing ? getString(R.string.ocr_installing): strDescr);

				final CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.cbOcrLangItem);
				// Checkboxes are locked while any install runs, and the row listener then returns
				// early, so the selection cannot change mid-install.
				cbSelect.setEnabled(!installing && !OcrContentManager.hasInstallingOcr());
				cbSelect.setChecked(_selectedForInstall.contains(o)	|| installing);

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

						// Adding or removing the entry also adds or subtracts its size, keeping
						// _selectedSize equal to the selection's total.
						if (checked) {
							_selectedSize += info.getFileSize();
							_selectedForInstall.add(info);
						} else {
							_selectedSize -= info.getFileSize();
							_selectedForInstall.remove(info);
						}

						// Redraws the header as well, so the install button's enabled state
						// follows the selection.
						OcrDataAdapter.this.notifyDataSetChanged();
					}
				};
				convertView.setOnClickListener(listener);
				cbSelect.setOnClickListener(listener);
			}

			return convertView;
		}

	}

}
