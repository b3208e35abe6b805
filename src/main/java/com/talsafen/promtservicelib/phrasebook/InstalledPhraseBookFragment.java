/*
 * Shows the installed phrase books in a list with up to two sections. The first section holds
 * server entries whose version differs from the installed copy, and the second holds the remaining
 * installed books. updateContent rebuilds a shared list of header strings and PhraseBookInfo rows
 * from PhraseBookHelper, and the inner adapter renders that list. Row clicks fill the update or
 * uninstall selections, which the header buttons act on through onClick. onResume recreates all
 * state and registers a receiver that rebuilds the list on ACTION_INSTALLED, and onPause
 * unregisters it, so the two calls must stay paired.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.R;
import com.talsafen.push.PromtPush;

import java.util.ArrayList;
import java.util.List;

public class InstalledPhraseBookFragment  extends Fragment implements View.OnClickListener {

    /**
     * Mixed list: String entries are section headers and PhraseBookInfo entries are rows. The
     * adapter tells them apart only by type.
     */
    private List<Object> _phraseBookList;
    private InstalledAdapter _adapter;
    /**
     * Only rows in HasUpdate state are collected here; clicks on any other row go to
     * _selectedToUninstall instead.
     */
    private List<PhraseBookInfo> _selectedToUpdate;
    private List<PhraseBookInfo> _selectedToUninstall;
    /**
     * True when the update section exists. That makes position 0 the header whose button updates
     * rather than uninstalls.
     */
    private boolean _hasUpdate = false;
    private ProgressDialog _progressDialog;
    /**
     * Total file size of the books in _selectedToUpdate, used in the install warning. It is
     * increased on select, decreased on deselect and reset once an update starts.
     */
    private float _updateSize = 0;

    /**
     * Rebuilds the whole list each time the installer service broadcasts ACTION_INSTALLED.
     */
    private BroadcastReceiver _updatedPhraseBook = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent();
        }
    };

    /**
     * Also called from onPause, so an uninstall progress dialog does not outlive the visible
     * fragment.
     */
    private void hideProgressDialog() {
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    /**
     * Example: installed A v1 and B v2, server has A v2, giving the list [update header, server A,
     * updated header, B]; with nothing installed, only the empty message shows.
     */
    private void updateContent() {
        _phraseBookList.clear();
        _hasUpdate = false;
        // Hidden first so that an earlier "none installed" message does not stay once books exist.
        getActivity().findViewById(R.id.tvNoInstalled).setVisibility(View.GONE);
        List<PhraseBookInfo> installedPhraseBook = PhraseBookHelper.getInstalledPhraseBook(getActivity());
        if (installedPhraseBook != null && !installedPhraseBook.isEmpty()) {
            List<PhraseBookInfo> hasUpdate = new ArrayList<>();
            if (PhraseBookHelper.getServerPhraseBooks() != null) {
                for (PhraseBookInfo serverInfo : PhraseBookHelper.getServerPhraseBooks()) {
                    for (PhraseBookInfo installedInfo : installedPhraseBook) {
                        try {
                            // Books are paired by source and target language, and a differing
                            // version marks the server entry. The server entry, not the installed
                            // one, goes into the list, so its size and version are what the row
                            // shows.
                            if (installedInfo.getSource().equals(serverInfo.getSource()) &&
                                    installedInfo.getTarget().equals(serverInfo.getTarget()) &&
                                    !installedInfo.getVersion().equals(serverInfo.getVersion())) {
                                serverInfo.setState(PhraseBookInfo.PhraseBookState.HasUpdate);
                                hasUpdate.add(serverInfo);
                            }
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            if (!hasUpdate.isEmpty()) {
                _phraseBookList.add(getString(R.string.pb_header_need_update));
                _phraseBookList.addAll(hasUpdate);
                _hasUpdate = true;
                // Installed entries equal to a queued server entry, as decided by
                // PhraseBookInfo.equals, are dropped from the second section.
                installedPhraseBook.removeAll(hasUpdate);
            }

            if (!installedPhraseBook.isEmpty()) {
                _phraseBookList.add(getString(R.string.pb_header_updated));
                _phraseBookList.addAll(installedPhraseBook);
            }

            ((ListView)getActivity().findViewById(R.id.lvInstalled)).setAdapter(_adapter);
        } else {
            TextView tv = getActivity().findViewById(R.id.tvNoInstalled);
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.no_installed_pb);
            ((ListView)getActivity().findViewById(R.id.lvInstalled)).setAdapter(null);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is set in getView: 0 marks the update/cancel button on the first header, and 1
        // marks an uninstall button.
        if ((Integer)v.getTag() == 0) {
            // While an install is running, this button reads Cancel and broadcasts ACTION_STOP to
            // the installer service instead.
            if (!PhraseBookHelper.hasInstallingPhraseBook()) {
                String message = String.format(getString(R.string.pb_install_warning), _updateSize);
                Dialogs.show(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Rows are marked Updating and redrawn before the selection is passed
                            // to installPhraseBook. Then the selection and the size total are
                            // reset.
                            for (PhraseBookInfo info : _selectedToUpdate) {
                                info.setState(PhraseBookInfo.PhraseBookState.Updating);
                            }
                            _adapter.notifyDataSetChanged();
                            PhraseBookHelper.installPhraseBook(getActivity(), _selectedToUpdate);
                            _selectedToUpdate.clear();
                            _updateSize = 0;
                        }
                    }
                }, getString(R.string.attention), message, new String[]{getString(R.string.resume), getString(R.string.cancel)});
            } else {
                getActivity().sendBroadcast(new Intent(PhraseBookInstallerService.ACTION_STOP));
            }
        } else if ((Integer)v.getTag() == 1) {
            Dialogs.show(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        for (PhraseBookInfo info : _selectedToUninstall) {
                            info.setState(PhraseBookInfo.PhraseBookState.NotInstalled);
                        }
                        // Uninstall runs off the UI thread behind a progress dialog. Afterwards
                        // the list is rebuilt from the installed books, and push channels are
                        // registered again for the set that remains.
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                _progressDialog = Dialogs.showProgress(getActivity(), R.string.pb_uninstalling);
                            }

                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                return PhraseBookHelper.uninstallingPhraseBook(getActivity(), _selectedToUninstall);
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                hideProgressDialog();
                                // A false result shows an error, but the selection is cleared and
                                // the list rebuilt in either case.
                                if (!result) {
                                    Dialogs.show(getActivity(), null,
                                            getString(R.string.err_unknown),
                                            R.string.pb_fail_uninstall);
                                }
                                _selectedToUninstall.clear();
                                updateContent();
                                PromtPush.registersChannels(getActivity(),
                                        PhraseBookHelper.getPbPushChannels(getActivity()));
                            }
                        }.execute();
                    }
                }
            }, getString(R.string.attention),
                    R.string.pb_uninstall_warning,
                    new int[]{R.string.resume, R.string.cancel});
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_installed, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideProgressDialog();
        // Pairs with the registration in onResume; without this, the receiver would stay
        // registered on the activity.
        getActivity().unregisterReceiver(_updatedPhraseBook);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every field is recreated on each resume, so selections made before a pause are
        // discarded.
        _adapter = new InstalledAdapter();
        _phraseBookList = new ArrayList<>();
        _selectedToUpdate = new ArrayList<>();
        _selectedToUninstall = new ArrayList<>();
        _updateSize = 0;
        updateContent();
        getActivity().registerReceiver(_updatedPhraseBook, new IntentFilter(PhraseBookInstallerService.ACTION_INSTALLED));
    }

    /**
     * Two view types keep recycled header views and row views apart, because they use different
     * layouts.
     */
    private class InstalledAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return _phraseBookList.size();
        }

        @Override
        public Object getItem(int position) {
            return _phraseBookList.get(position);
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
            View view = convertView;
            Object item = getItem(position);
            if (item instanceof String) {
                if (view == null) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.item_installed_header, null);
                }
                TextView tvText = view.findViewById(R.id.tvInstalledHeaderTitle);
                tvText.setText((String)item);

                // Only the first header acts as the update button, and only when an update section
                // exists; every other header uninstalls.
                boolean updateBtn = _hasUpdate && position == 0;
                Button button = view.findViewById(R.id.btnInstalledHeaderTitle);
                boolean hasInstallingPb = PhraseBookHelper.hasInstallingPhraseBook();
                // The update header reads Cancel and stays enabled while an install runs, and
                // otherwise needs a selection. The uninstall header is enabled only while
                // something is selected for uninstall.
                button.setText(getString(updateBtn ? (hasInstallingPb ? R.string.cancel : R.string.update) : R.string.uninstall));
                button.setEnabled(updateBtn ? (hasInstallingPb || !_selectedToUpdate.isEmpty()) : !_selectedToUninstall.isEmpty());
                button.setTag(updateBtn ? 0 : 1);
                button.setOnClickListener(InstalledPhraseBookFragment.this);
            } else {
                if (view == null) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.item_installed, null);
                }
                PhraseBookInfo info = (PhraseBookInfo) item;
                boolean inInstalling = info.getState() == PhraseBookInfo.PhraseBookState.Installing;
                String title = info.getTitle(getActivity().getResources());
                TextView pbTitle = (TextView) view.findViewById(R.id.tvPhraseBookTitle);
                pbTitle.setText(title);
                String descr = String.format(getString(R.string.pb_descr), info.getFileSize(), info.getVersion());
                TextView pbDescr = (TextView) view.findViewById(R.id.tvPhraseBookDescr);
                pbDescr.setText(descr);
                CheckBox cbSelect = view.findViewById(R.id.cbPhraseBookItem);
                // A row in Installing state is shown checked and cannot be toggled.
                cbSelect.setEnabled(!inInstalling);
                cbSelect.setChecked(inInstalling || _selectedToUpdate.contains(item)
                        || _selectedToUninstall.contains(item));
                // A checkbox click has already flipped the box, so its state is read as is. A
                // click on the row flips the box by hand, and does nothing if the box is disabled.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean selectedState = cbSelect.isChecked();
                        if (!(v instanceof CheckBox)) {
                            if (!cbSelect.isEnabled()) {
                                return;
                            }
                            selectedState = !selectedState;
                            cbSelect.setChecked(selectedState);
                        }

                        // The row's state decides the target list, so a HasUpdate row can only be
                        // queued for update, never for uninstall.
                        if (info.getState() == PhraseBookInfo.PhraseBookState.HasUpdate) {
                            if (selectedState) {
                                _selectedToUpdate.add(info);
                                _updateSize += info.getFileSize();
                            } else {
                                _selectedToUpdate.remove(info);
                                _updateSize -= info.getFileSize();
                            }
                        } else {
                            if (selectedState) {
                                _selectedToUninstall.add(info);
                            } else {
                                _selectedToUninstall.remove(info);
                            }
                        }

                        // Redraws so the header buttons pick up the new enabled state.
                        notifyDataSetChanged();
                    }
                };
                cbSelect.setOnClickListener(listener);
                view.setOnClickListener(listener);
            }
            return view;
        }
    }
}
