/*
 * Lists server phrase books that are not installed, under one header whose button installs the
 * selected books or, while an install runs, stops it. onResume builds the rows from
 * PhraseBookHelper's server list minus the installed books. If no server list is cached yet,
 * onResume starts a fetch whose callback detaches and reattaches the fragment, so onResume runs
 * again with the data. Row clicks fill _selectedForInstall and a size total that the install
 * warning reports. A receiver registered in onResume and removed in onPause prunes rows that
 * reached Installed state on ACTION_INSTALLED.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.Iterator;
import java.util.List;

public class NotInstalledPhraseBookFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds PhraseBookInfo rows, with a single header string put at index 0 by updateContent.
     */
    private List<Object> _phraseBookList;
    private List<PhraseBookInfo> _selectedForInstall;
    private NotInstalledAdapter _adapter;
    /**
     * Sum of the file sizes of the selected books. Example: selecting 1.5 and 2.0 gives 3.5, and
     * deselecting the first leaves 2.0.
     */
    private float _selectedSize;

    // When a new phrase book is installed, it's removed from the list
    private BroadcastReceiver _installedPhraseBook = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null when the broadcast arrives before onResume has built the list.
            if (_phraseBookList != null) {
                Iterator iter = _phraseBookList.iterator();
                while (iter.hasNext()) {
                    Object item = iter.next();
                    if (item instanceof PhraseBookInfo &&
                            ((PhraseBookInfo)item).getState() == PhraseBookInfo.PhraseBookState.Installed) {
                        iter.remove();
                    }
                }
                // A size of 1 means only the header is left, so the list is emptied and the empty
                // message below is shown.
                if (_phraseBookList.size() == 1) {
                    _phraseBookList.clear();
                }
                if (_adapter != null) {
                    _adapter.notifyDataSetChanged();
                }
            }

            // Also covers the case where onResume built no rows because the server list was
            // missing.
            if (_phraseBookList == null || _phraseBookList.isEmpty()) {
                TextView tv = getActivity().findViewById(R.id.tvNoInstalled);
                tv.setVisibility(View.VISIBLE);
                tv.setText(R.string.no_new_pb);
            }

            // Channels are registered again to follow the new set of installed books.
            PromtPush.registersChannels(getActivity(),
                    PhraseBookHelper.getPbPushChannels(getActivity()));
        }
    };

    /**
     * Expects _phraseBookList to hold rows only, because it prepends the header; a second call on
     * the same list would add a second header.
     */
    private void updateContent() {
        if (!_phraseBookList.isEmpty()) {
            _phraseBookList.add(0, getString(R.string.pb_header_not_installed));
            ((ListView) getActivity().findViewById(R.id.lvInstalled)).setAdapter(_adapter);
        } else {
            TextView tv = getActivity().findViewById(R.id.tvNoInstalled);
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.no_new_pb);
        }
    }

    @Override
    public void onClick(View v) {
        // While an install is running, the header button reads Cancel, and clicking it broadcasts
        // ACTION_STOP to the installer service.
        if (!PhraseBookHelper.hasInstallingPhraseBook()) {
            String message = String.format(getString(R.string.pb_install_warning), _selectedSize);
            Dialogs.show(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Installing state makes each chosen row checked and disabled with the
                        // installing text on the redraw that follows.
                        for (PhraseBookInfo info : _selectedForInstall) {
                            info.setState(PhraseBookInfo.PhraseBookState.Installing);
                        }
                        _adapter.notifyDataSetChanged();

                        PhraseBookHelper.installPhraseBook(getActivity(), _selectedForInstall);
                        _selectedSize = 0f;
                        _selectedForInstall.clear();
                    }
                }
            }, getString(R.string.attention), message, new String[]{getString(R.string.resume), getString(R.string.cancel)});
        } else {
            getActivity().sendBroadcast(new Intent(PhraseBookInstallerService.ACTION_STOP));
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
        getActivity().unregisterReceiver(_installedPhraseBook);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything is rebuilt on each resume, so earlier selections are dropped.
        _selectedForInstall = new ArrayList<>();
        _selectedSize = 0f;
        _phraseBookList = new ArrayList<>();

        // With no server list yet, the list is fetched on a low-priority thread. Once it is there,
        // this fragment is detached and attached again, so onResume builds the rows from it.
        if (PhraseBookHelper.getServerPhraseBooks() == null) {
            final Activity activity = getActivity();
            PhraseBookHelper.runCheckForNewPhraseBook(activity, new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // isResumed skips the reattach if the fragment was left in the
                            // meantime; the next resume reads the cached list anyway.
                            if (isResumed() && PhraseBookHelper.getServerPhraseBooks() != null)
                                getParentFragmentManager().beginTransaction().detach(NotInstalledPhraseBookFragment.this)
                                        .attach(NotInstalledPhraseBookFragment.this).commit();
                        }
                    });
                }
            });
        }

        if (PhraseBookHelper.getServerPhraseBooks() != null) {
            List<PhraseBookInfo> installedPhraseBook = PhraseBookHelper.getInstalledPhraseBook(getActivity());
            if (installedPhraseBook != null && !installedPhraseBook.isEmpty()) {
                for (PhraseBookInfo serverInfo : PhraseBookHelper.getServerPhraseBooks()) {
                    // Membership uses PhraseBookInfo.equals against the installed entries.
                    if (!installedPhraseBook.contains(serverInfo)) {
                        _phraseBookList.add(serverInfo);
                    }
                }
            } else {
                _phraseBookList.addAll(PhraseBookHelper.getServerPhraseBooks());
            }

            // Rows start NotInstalled whatever state an earlier screen left on the server entries.
            for (Object item : _phraseBookList) {
                if (item instanceof PhraseBookInfo) {
                    ((PhraseBookInfo) item).setState(PhraseBookInfo.PhraseBookState.NotInstalled);
                }
            }
            // The adapter is created only here. Without a server list it stays null, which is why
            // the receiver checks it before use.
            _adapter = new NotInstalledAdapter();
            updateContent();
        }

        getActivity().registerReceiver(_installedPhraseBook, new IntentFilter(PhraseBookInstallerService.ACTION_INSTALLED));
    }

    private class NotInstalledAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return _phraseBookList.size();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position yields null instead of throwing.
            try {
                return _phraseBookList.get(position);
            } catch (Exception ex) {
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
            View view = convertView;
            Object item = getItem(position);
            if (item instanceof String) {
                if (view == null) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.item_installed_header, null);
                }
                TextView tvText = view.findViewById(R.id.tvInstalledHeaderTitle);
                tvText.setText((String) item);

                Button button = view.findViewById(R.id.btnInstalledHeaderTitle);
                // While an install runs, the button reads Cancel and stays enabled. Otherwise it
                // reads Install and is enabled only with a selection.
                button.setText(getString(PhraseBookHelper.hasInstallingPhraseBook() ? R.string.cancel : R.string.install));
                button.setEnabled(!_selectedForInstall.isEmpty() || PhraseBookHelper.hasInstallingPhraseBook());
                button.setOnClickListener(NotInstalledPhraseBookFragment.this);
            } else if (item instanceof PhraseBookInfo) {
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
                pbDescr.setText(inInstalling ? getString(R.string.pb_installing) : descr);
                CheckBox cbSelect = (CheckBox) view.findViewById(R.id.cbPhraseBookItem);
                // Every checkbox is locked while any install is in progress, not only the rows
                // being installed.
                cbSelect.setEnabled(!inInstalling && !PhraseBookHelper.hasInstallingPhraseBook());
                cbSelect.setChecked(_selectedForInstall.contains(item) || inInstalling);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A checkbox click has already flipped the box. A row click flips it by
                        // hand, unless the box is disabled.
                        boolean selectedState = cbSelect.isChecked();
                        if (!(v instanceof CheckBox)) {
                            if (!cbSelect.isEnabled()) {
                                return;
                            }
                            selectedState = !selectedState;
                            cbSelect.setChecked(selectedState);
                        }

                        if (selectedState) {
                            _selectedSize += info.getFileSize();
                            _selectedForInstall.add(info);
                        } else {
                            _selectedSize -= info.getFileSize();
                            _selectedForInstall.remove(info);
                        }

                        notifyDataSetChanged();
                    }
                };
                view.setOnClickListener(listener);
                cbSelect.setOnClickListener(listener);
            }
            return view;
        }
    }
}
