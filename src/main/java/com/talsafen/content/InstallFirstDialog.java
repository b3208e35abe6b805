/*
 * Shows a non-cancelable dialog that offers to install the missing phrasebook, dictionary and OCR
 * content of language pack 0, with one checkbox per kind. It waits for a background search of pack
 * details before offering anything. show() builds the views, draws the searching state, registers
 * a connectivity receiver and starts a low-priority thread. That thread sets state to
 * CONTENT_FOUND or CONTENT_NOT_FOUND and posts updateUI() back to the UI thread. updateUI() alone
 * turns state, hasConnection and the checkbox values into row visibility, sizes and button
 * enablement, so every listener ends by calling it. finish() unregisters the receiver that show()
 * registered and dismisses the dialog.
 */
package com.talsafen.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.content.engine.ILanguagePack;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.promtservicelib.PMTNetUtils;

import java.net.UnknownHostException;

public class InstallFirstDialog {
    private Activity mActivity;
    private AlertDialog mDialog;
    private Button btnAction;
    private View btnClose;
    private TextView labelInfo;
    private ProgressBar pbarSearch;
    private TextView labelNotFound;
    private View layoutContent;
    private View layoutPb;
    private CheckBox cboxPb;
    private TextView labelCboxPb;
    private TextView labelPbDetails;
    private TextView infoPb;
    private View layoutEd;
    private CheckBox cboxEd;
    private TextView labelCboxEd;
    private TextView labelEdDetails;
    private TextView infoEd;
    private View layoutOcr;
    private CheckBox cboxOcr;
    private TextView labelCboxOcr;
    private TextView labelOcrDetails;
    private TextView infoOcr;

    /**
     * Phases of the dialog; for NONE, updateUI() returns before touching any view.
     */
    enum EState {
        NONE,
        SEARCHING,
        CONTENT_FOUND,
        CONTENT_NOT_FOUND,
    }

    /**
     * Starts as SEARCHING so the first updateUI() from show() draws the spinner; it is written on
     * the search thread and read on the UI thread.
     */
    private EState state = EState.SEARCHING;
    /**
     * Read in show() before the first draw, then changed only by changeNetwork() when the value
     * actually flips, so repeated broadcasts with the same connectivity do nothing.
     */
    private boolean hasConnection = false;

    /**
     * Registered in show() for CONNECTIVITY_ACTION and removed in finish(); null intents and null
     * actions are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                changeNetwork();
            }
        }
    };

    /**
     * Acts only on a change. Regaining the network after a failed search restarts it: state
     * returns to SEARCHING, startCheckNewLangPack is called with true and a new search thread
     * starts. For example CONTENT_NOT_FOUND plus offline-to-online gives SEARCHING and the
     * spinner. Losing the network only redraws, and updateUI() then disables the button and shows
     * the gray no-internet text.
     */
    private void changeNetwork() {
        boolean current = PMTNetUtils.isNetworkConnected(mActivity);
        if (hasConnection != current) {
            hasConnection = current;

            if (hasConnection) {
                if (state == EState.CONTENT_NOT_FOUND) {
                    state = EState.SEARCHING;
                    LanguagePackHelper.startCheckNewLangPack(mActivity, true);
                    startSearch();
                }
            }

            // Redraw errors are printed and swallowed so they do not escape the broadcast
            // callback.
            try {
                updateUI();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Install handler: asks LanguagePackHelper.startAction to run every task for pack 0 and closes
     * the dialog only when that returns true. An UnknownHostException shows a network error toast
     * and leaves the dialog open.
     */
    private class ClickActionButton implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                if (LanguagePackHelper.startAction(mActivity, 0, ILanguagePack.ETask.All))
                    finish();

            } catch (UnknownHostException e) {
                Toast.makeText(mActivity, R.string.error_access_network, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shared by the three checkboxes and their labels. A label click toggles its checkbox by hand.
     * A checkbox click has already toggled itself, so no label id matches. The selections are then
     * copied into pack 0 when its state is Internal, and the redraw updates sizes and the button.
     */
    View.OnClickListener clickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the phrasebook and dictionary checkboxes are tested here; a disabled OCR
            // checkbox does not stop the handler.
            if (!cboxPb.isEnabled() || !cboxEd.isEnabled())
                return;
            if (view.getId() == R.id.labelCboxPb) {
                cboxPb.setChecked(!cboxPb.isChecked());
            } else if (view.getId() == R.id.labelCboxEd){
                cboxEd.setChecked(!cboxEd.isChecked());
            } else if (view.getId() == R.id.labelCboxOcr){
                cboxOcr.setChecked(!cboxOcr.isChecked());
            }

            LanguagePackInfo pack = LanguagePackHelper.getLanguagePack(0);
            if (pack != null && pack.getState() == ILanguagePack.EContentState.Internal) {
                pack.setSelectedPhrasebooks(cboxPb.isChecked());
                pack.setSelectedDictionary(cboxEd.isChecked());
                // The single OCR checkbox drives both OCR1 and OCR2 selections.
                pack.setSelectedOcr1(cboxOcr.isChecked());
                pack.setSelectedOcr2(cboxOcr.isChecked());
            }

            try {
                updateUI();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only keeps the activity; no view exists until show() runs.
     */
    public InstallFirstDialog(Activity context) {
        mActivity = context;
    }

    /**
     * Runs on the thread from startSearch(). State is preset to CONTENT_NOT_FOUND, so an exception
     * from loadDetailsLangPack leaves the failure state and only a normal return gives
     * CONTENT_FOUND. When the dialog is no longer showing, the new state is kept but no redraw is
     * posted. Otherwise the redraw goes to the UI thread, because views may only be changed there.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            state = EState.CONTENT_NOT_FOUND;

            try {
                LanguagePackHelper.loadDetailsLangPack(mActivity, false, false, true);
                state = EState.CONTENT_FOUND;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!mDialog.isShowing()) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateUI();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Reached from the close button and from a successful install; the receiver is unregistered
     * before the dialog is dismissed.
     */
    private void finish() {
        if (mActivity != null) {
            mActivity.unregisterReceiver(mReceiver);
        }

        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Every call starts a fresh thread running the same searchRunnable; MIN_PRIORITY keeps the
     * loading from competing with the UI thread.
     */
    private void startSearch() {
        Thread searchThread = new Thread(searchRunnable);
        searchThread.setPriority(Thread.MIN_PRIORITY);
        searchThread.setName(InstallFirstDialog.class.getSimpleName());
        searchThread.start();
    }

    /**
     * Collects all values in locals and writes the views at the end. The "0" defaults and false
     * flags mean a state without pack data, such as CONTENT_NOT_FOUND, hides every row and shows
     * the not-found label.
     */
    private void updateUI() {
        int infoTitle = 0;
        int infoColor = Color.BLACK;
        String infoPbValue = "0";
        String infoEdValue = "0";
        String infoOcrValue = "0";

        boolean pb = false;
        boolean ed = false;
        boolean ocr = false;
        boolean clickEnable = false;

        boolean searching = false;
        String detailsPb = null;
        String detailsEd = null;
        String detailsOcr = null;

        int btnInstallText = R.string.button_action_install;
        int btnInstallBackground = R.drawable.btn_install;

        switch (state) {
            case NONE: {
                return;
            }

            case SEARCHING: {
                searching = true;
                infoTitle = R.string.first_dialog_info_searching;
                break;
            }

            case CONTENT_FOUND: {
                infoTitle = R.string.first_dialog_info_found_ok;
                // The button needs at least one checked box; the connectivity check below can
                // still disable it.
                clickEnable = cboxPb.isChecked() || cboxEd.isChecked() || cboxOcr.isChecked();

                LanguagePackInfo pack = LanguagePackHelper.getLanguagePack(0);
                if (pack != null && pack.isInternal()) {

                    if (pack.getPhrasebookState() == ILanguagePack.EContentState.NotInstalled) {
                        pb = true;

                        // An unchecked box shows size 0. The second format is used only for sizes
                        // strictly between 0 and 1: 0.4 gives (int) 0.4 == 0 and picks
                        // details_item_size2, while 0 or 12.7 keep details_item_size.
                        float size = pack.getPbZipFilesSize();
                        if (!cboxPb.isChecked()) {
                            size = 0;
                        }
                        int str = R.string.details_item_size;
                        if (size > 0 && (int) size == 0)
                            str = R.string.details_item_size2;

                        infoPbValue = String.format(mActivity.getString(str), size);
                        detailsPb = pack.getTitleAllPhrasebooks(mActivity);
                    }

                    if (pack.getDictionaryState() == ILanguagePack.EContentState.NotInstalled) {
                        ed = true;

                        float size = pack.getEdZipFilesSize();
                        if (!cboxEd.isChecked()) {
                            size = 0;
                        }

                        int str = R.string.details_item_size;
                        if (size > 0 && (int) size == 0)
                            str = R.string.details_item_size2;

                        infoEdValue = String.format(mActivity.getString(str), size);
                        detailsEd = pack.getTitleAllDictionaries(mActivity);
                    }

                    // The OCR row appears if either part is missing, and only missing parts are
                    // summed. For example, OCR1 missing at 3.0 and OCR2 installed at 5.0 gives
                    // 3.0.
                    if (pack.getOcr1State() == ILanguagePack.EContentState.NotInstalled || pack.getOcr2State() == ILanguagePack.EContentState.NotInstalled) {
                        ocr = true;
                        float size = 0.0f;

                        if (pack.getOcr1State() == ILanguagePack.EContentState.NotInstalled) {
                            size += pack.getOcr1ZipFilesSize();
                        }
                        if (pack.getOcr2State() == ILanguagePack.EContentState.NotInstalled) {
                            size += pack.getOcr2ZipFilesSize();
                        }
                        if (!cboxOcr.isChecked()) {
                            size = 0;
                        }
                        int str = R.string.details_item_size;
                        if (size > 0 && (int) size == 0)
                            str = R.string.details_item_size2;

                        infoOcrValue = String.format(mActivity.getString(str), size);
                        detailsOcr = pack.getTitleAllOcr(mActivity);
                    }
                }
                break;
            }
        }

        // No connection overrides every state, including searching: the button is disabled and the
        // gray no-internet text replaces the title.
        if (!hasConnection) {
            clickEnable = false;
            infoColor = Color.GRAY;
            infoTitle = R.string.first_dialog_info_not_internet;
        }

        if (infoTitle != 0) {
            labelInfo.setText(infoTitle);
            labelInfo.setTextColor(infoColor);
        }

        // While searching, the rows keep their old values and the whole content layout is hidden
        // below. Otherwise a row shows only when its content is not installed, and labelNotFound
        // appears when no row does.
        if (!searching) {
            layoutPb.setVisibility(pb ? View.VISIBLE : View.GONE);
            infoPb.setText(infoPbValue);

            layoutEd.setVisibility(ed ? View.VISIBLE : View.GONE);
            infoEd.setText(infoEdValue);

            layoutOcr.setVisibility(ocr ? View.VISIBLE : View.GONE);
            infoOcr.setText(infoOcrValue);

            labelNotFound.setVisibility(pb || ed || ocr ? View.GONE : View.VISIBLE);
        }

        if (detailsPb != null) {
            labelPbDetails.setText(detailsPb);
            labelPbDetails.setVisibility(View.VISIBLE);
        } else {
            labelPbDetails.setVisibility(View.GONE);
        }

        if (detailsEd != null) {
            labelEdDetails.setText(detailsEd);
            labelEdDetails.setVisibility(View.VISIBLE);
        } else {
            labelEdDetails.setVisibility(View.GONE);
        }

        if (detailsOcr != null) {
            labelOcrDetails.setText(detailsOcr);
            labelOcrDetails.setVisibility(View.VISIBLE);
        } else {
            labelOcrDetails.setVisibility(View.GONE);
        }

        pbarSearch.setVisibility(searching ? View.VISIBLE : View.GONE);
        layoutContent.setVisibility(searching ? View.GONE : View.VISIBLE);

        btnAction.setText(btnInstallText);
        btnAction.setEnabled(clickEnable);
        // The install background is applied only when enabled, so a disabled button keeps its
        // previous background.
        if (clickEnable) {
            btnAction.setBackgroundResource(btnInstallBackground);
        }
        btnClose.setVisibility(View.VISIBLE);

        // Invalidates the whole window so all changed views are redrawn together.
        mDialog.getWindow().getDecorView().invalidate();
    }

    /**
     * Returns without an activity. builder.show() must create the dialog before the window
     * lookups, because the views exist only after that. The connectivity flag is read before the
     * first draw, and the search thread is started last so its posted redraw finds every view
     * assigned.
     */
    public void show() {
        if (mActivity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(mActivity.getApplicationInfo().icon);
        builder.setTitle(mActivity.getApplicationInfo().labelRes);
        // Back and outside taps cannot dismiss the dialog; it closes through finish().
        builder.setCancelable(false);

        builder.setView(View.inflate(mActivity, R.layout.install_first_dialog, null));
        mDialog = builder.show();

        Window win = mDialog.getWindow();
        labelInfo = win.findViewById(R.id.labelInfo);
        pbarSearch = win.findViewById(R.id.pbarSearch);
        labelNotFound = win.findViewById(R.id.labelNotFound);
        layoutContent = win.findViewById(R.id.layoutContent);

        // The layoutDt row of the shared layout is hidden because this dialog never fills it.
        win.findViewById(R.id.layoutDt).setVisibility(View.GONE);

        layoutPb = win.findViewById(R.id.layoutPb);
        cboxPb = win.findViewById(R.id.cboxPb);
        cboxPb.setOnClickListener(clickedListener);
        labelCboxPb = win.findViewById(R.id.labelCboxPb);
        labelCboxPb.setOnClickListener(clickedListener);
        labelPbDetails = win.findViewById(R.id.labelDetailsPb);
        infoPb = win.findViewById(R.id.infoPb);

        layoutEd = win.findViewById(R.id.layoutEd);
        cboxEd = win.findViewById(R.id.cboxEd);
        cboxEd.setOnClickListener(clickedListener);
        labelCboxEd = win.findViewById(R.id.labelCboxEd);
        labelCboxEd.setOnClickListener(clickedListener);
        labelEdDetails = win.findViewById(R.id.labelDetailsEd);
        infoEd = win.findViewById(R.id.infoEd);

        layoutOcr = win.findViewById(R.id.layoutOcr);
        cboxOcr = win.findViewById(R.id.cboxOcr);
        cboxOcr.setOnClickListener(clickedListener);
        labelCboxOcr = win.findViewById(R.id.labelCboxOcr);
        labelCboxOcr.setOnClickListener(clickedListener);
        labelOcrDetails = win.findViewById(R.id.labelDetailsOcr);
        infoOcr = win.findViewById(R.id.infoOcr);

        btnClose = win.findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        btnAction = win.findViewById(R.id.btn_install);
        btnAction.setOnClickListener(new ClickActionButton());

        // Seeds hasConnection so the first draw is correct and changeNetwork() only reacts to
        // later changes.
        hasConnection = PMTNetUtils.isNetworkConnected(mActivity);
        try {
            updateUI();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mActivity.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        startSearch();
    }
}
