/*
 * Shows the store's language packs in a pull-to-refresh list, with a premium banner that depends
 * on the user's subscription. updateData starts a background thread that waits for
 * LanguagePackHelper to finish searching for updates, may reload pack details, and builds one map
 * of title, state, sizes and flag per pack. It then switches to the UI thread to replace arrData,
 * end the refresh and, for visible or forced refreshes, update the details fragment.
 * MySimpleAdapter binds those maps and also reads each pack's live state from LanguagePackHelper
 * at the same position, so both lists must keep the same order. The shared isListViewUpdate flag
 * blocks row clicks and action buttons while a refresh runs. onInitUI must run initListView before
 * the first updateData, because updateData uses listView.
 */
package com.talsafen.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.talsafen.content.engine.FileSystemInfo;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.InAppBillingException;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class PurchaseFragment extends BaseFragment {

    /**
     * Built over arrData; later refreshes change that same list in place, so the adapter always
     * sees the current rows.
     */
    MySimpleAdapter adapter;
    PullToRefreshListView listView;
    ArrayList<HashMap<String, Object>> arrData;

    View premiumBanner;
    View premiumBannerView;

    /**
     * Index of the selected row: highlighted on landscape tablets and passed to
     * updateDetailsFragment; reset to 0 when a refresh returns fewer rows.
     */
    private int selectPos = 0;

    /**
     * When false, getView passes null instead of convertView, so SimpleAdapter inflates a new row
     * on every call.
     */
    private final boolean isAPI11Plus = PMTUtils.isAPI11plus();
    private boolean isTablet;
    /**
     * Set when a visible or forced refresh starts and cleared on the UI thread when it ends; while
     * true, row clicks are ignored and action buttons are disabled.
     */
    private boolean isListViewUpdate;
    /**
     * Set in onDestroyView and reset in onInitUI; the refresh thread checks it after loading so it
     * does not touch views of a destroyed fragment.
     */
    private boolean isDestroy = false;
    /**
     * Set when the fragment was opened with a position extra; the next visible or forced refresh
     * uses it once and then clears it.
     */
    private boolean openDetailsFragment = false;

    /**
     * One listener for every row's action button; it learns the row from the button's tag.
     */
    private ClickActionButton clickAction = new ClickActionButton();

    /**
     * SimpleAdapter fills text and images from the row maps; getView then applies button drawable,
     * enabled state and label visibility from the pack's EContentState.
     */
    private class MySimpleAdapter extends SimpleAdapter {
        // ключи
        public static final String KEY_DIR_NAME = "KEY_DIR_NAME";
        /**
         * Mapped to btnAction in initListView, so the state title becomes the button's text.
         */
        public static final String KEY_STATE_NAME = "KEY_STATE_NAME";
        public static final String KEY_SIZE_DOWNLOAD = "KEY_SIZE_DOWNLOAD";
        public static final String KEY_SIZE_DISC = "KEY_SIZE_DISC";
        public static final String KEY_FLAG_IMG = "KEY_FLAG_IMG";

        private final LayoutInflater mInflater;

        public MySimpleAdapter(Context context, List<? extends Map<String, Object>> data, int resource,
                               String[] from, int[] to) {
            super(context, data, resource, from, to);

            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            if (isAPI11Plus) {
                view = convertView;
            }

            // Buttons start disabled while the list refreshes or while LanguagePackHelper is
            // running an action.
            boolean buttonEnabled = !isListViewUpdate && !LanguagePackHelper.isHelperStateRunAction();
            boolean visibleSizeInternet = true;
            boolean visibleRefreshProgress = false;
            int idButtonAction = R.drawable.btn_install;

            // The position indexes the helper's pack list directly, which matches arrData because
            // both are built from getLangPacksList in the same order.
            LanguagePackInfo langPack = LanguagePackHelper.getLanguagePack(position);

            switch (langPack.getState()) {
                /** Не куплен **/
                case NotPurchased:
                    visibleSizeInternet = true;
                    idButtonAction = R.drawable.btn_purchase;
                    break;

                /** Не установлен **/
                case NotInstalled:

                    // The "all directions" entry has nothing to install on its own, so its size is
                    // hidden and its button disabled.
                    if (langPack.isAllDirections()) {
                        visibleSizeInternet = false;
                        buttonEnabled = false;
                    } else {
                        visibleSizeInternet = true;
                    }

                    break;

                /** Установлен **/
                case Installed:
                    visibleSizeInternet = false;
                    idButtonAction = R.drawable.btn_delete;

                    break;

                // A running download or update gets a cancel button that stays enabled while the
                // helper runs an action; only a list refresh disables it.
                case Downloading:
                case Updating:
                    visibleSizeInternet = true;
                    visibleRefreshProgress = true;
                    buttonEnabled = !isListViewUpdate;
                    idButtonAction = R.drawable.btn_cancel;
                    break;

                /** Есть обновления **/
                case HasUpdates:
                    visibleSizeInternet = false;
                    idButtonAction = R.drawable.btn_update;

                    break;

                /** Временные, игнорируем **/
                case Purchasing:
                case CancelingUpdate:
                case CancelingInstall:
                    buttonEnabled = false;
                    visibleSizeInternet = true;
                    break;

                case Uninstalling:
                case Internal:
                    visibleSizeInternet = false;
                    buttonEnabled = false;
                    break;
            }

            // A phrasebook or dictionary download also shows the progress label, even when the
            // pack's own state is something else.
            if (langPack.getPhrasebookState() == EContentState.Downloading || langPack.getPhrasebookState() == EContentState.Updating
                    || langPack.getDictionaryState() == EContentState.Downloading || langPack.getDictionaryState() == EContentState.Updating) {
                visibleRefreshProgress = true;
            }

            // Using recycled view to improve performance
            view = super.getView(position, view, parent);

            if (view != null) {
                // The position is stored in the tag because recycled views keep their click
                // listener but can show a different row.
                view.setTag(position);

                // установка фона элемента списка
                int colorBackground = 0;

                if (isTablet && !PMTUtils.isPortrait(getActivity())) {
                    if (selectPos == position) {
                        colorBackground = getResources().getColor(R.color.item_purchase_selected);
                    } else {
                        if (langPack.getState() == EContentState.Internal ||
                                langPack.getState() == EContentState.HasUpdates) {
                        }
                    }
                }

                view.setBackgroundColor(colorBackground);

                // objToInt returns -1 for a tag it cannot read, and the "all directions" row
                // cannot be selected.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isListViewUpdate)
                            return;

                        int pos = objToInt(v.getTag());

                        if (pos == -1) return;

                        LanguagePackInfo lang = LanguagePackHelper.getLanguagePack(pos);

                        if (lang.isAllDirections()) {
                            // "Все направления" спрятан
                            return;
                        }

                        selectPos = pos;
                        updateDetailsFragment(pos, true);
                    }
                });

                // This sets INVISIBLE or VISIBLE; the same view is read again below as labelSize,
                // and that later setting is the one that stays.
                View labelSizeInternet = view.findViewById(R.id.labelSizeInternet);

                if (labelSizeInternet != null) {
                    int visible = visibleSizeInternet ? View.VISIBLE : View.INVISIBLE;
                    labelSizeInternet.setVisibility(visible);
                }

                TextView labelStatusInfo = (TextView) view.findViewById(R.id.labelStatusInfo);

                if (labelStatusInfo != null) {

                    labelStatusInfo.setVisibility(View.VISIBLE);
                    String newDataInfo;

                    // Label priority: progress, then new phrasebook and dictionary, phrasebook,
                    // dictionary, OCR, the all-directions description, else hidden. When nothing
                    // applies, the old text is kept but hidden.
                    if (visibleRefreshProgress) {
                        newDataInfo = getString(R.string.pull_to_refresh_refreshing_label);
                    } else if (langPack.hasNewPhrasebook() && langPack.hasNewDictionary()) {
                        newDataInfo = getString(R.string.new_phrasebook_and_dictionary_label);
                    } else if (langPack.hasNewPhrasebook()) {
                        newDataInfo = getString(R.string.new_phrasebook_label);
                    } else if (langPack.hasNewDictionary()) {
                        newDataInfo = getString(R.string.new_dictionary_label);
                    } else if (langPack.hasNewOcr1()) {
                        newDataInfo = getString(R.string.no_new_ocr);
                    } else if (langPack.hasNewOcr2()) {
                        newDataInfo = getString(R.string.no_new_ocr);
                    } else if (langPack.isAllDirections()) {
                        labelStatusInfo.setVisibility(View.VISIBLE);
                        newDataInfo = langPack.getDescription();
                    } else {
                        labelStatusInfo.setVisibility(View.INVISIBLE);
                        newDataInfo = null;
                    }

                    if (newDataInfo != null) {
                        labelStatusInfo.setText(newDataInfo);
                    }
                }

                // The all-directions row shows its description in a separate color from normal
                // status text.
                if (langPack.isAllDirections()) {
                    labelStatusInfo.setTextColor(getResources().getColor(R.color.lbl_status_description));
                } else {
                    labelStatusInfo.setTextColor(getResources().getColor(R.color.lbl_status));
                }

                // The button's drawable, tag and enabled flag follow the state chosen above; its
                // visibility is then set to INVISIBLE.
                Button btnAction = (Button) view.findViewById(R.id.btnAction);

                if (btnAction != null) {
                    btnAction.setBackgroundResource(idButtonAction);
                    btnAction.setTag(position);
                    btnAction.setEnabled(buttonEnabled);
                    btnAction.setVisibility(View.INVISIBLE);
                    btnAction.setOnClickListener(clickAction);
                }

                View imgMore = view.findViewById(R.id.imgMore);

                if (imgMore != null) {
                    imgMore.setVisibility(langPack.isAllDirections() ? View.GONE : View.VISIBLE);
                }

                View labelSizeDisc = view.findViewById(R.id.labelSizeDisc);

                if (labelSizeDisc != null) {
                    labelSizeDisc.setVisibility(langPack.isAllDirections() ? View.GONE : View.VISIBLE);
                }

                // Final size label rule: hidden for the all-directions row, otherwise shown only
                // when visibleSizeInternet is true, with GONE instead of INVISIBLE.
                View labelSize = view.findViewById(R.id.labelSizeInternet);

                if (labelSize != null) {
                    if (langPack.isAllDirections()) {
                        labelSize.setVisibility(View.GONE);
                    } else {
                        labelSize.setVisibility(visibleSizeInternet ? View.VISIBLE : View.GONE);
                    }
                }
            }

            return view;
        }
    }

    /**
     * Opens the premium screen through a custom URI scheme; request code 1282 matches
     * onActivityResult. If no activity handles the scheme, the ActivityNotFoundException is caught
     * and printed.
     */
    private void onPremium() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("promtone://premium"));
            i.putExtra("CLOSE_AFTER_LOGIN", false);
            startActivityForResult(i, 1282);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void visibleLayoutHelp(boolean visible) {
        findViewById(R.id.layoutHelp).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when the layout has no list view or setup throws; onInitUI loads data only
     * when it returns true.
     */
    public boolean initListView() {
        try {
            listView = (PullToRefreshListView) findViewById(R.id.lv_purchase);

            if (listView == null) {
                return false;
            }

            // упаковываем данные в понятную для адаптера структуру
            arrData = new ArrayList<HashMap<String, Object>>();

            // создаем адаптер
            adapter = new MySimpleAdapter(getActivity(), arrData,
                    R.layout.lv_item_purchase, new String[]{MySimpleAdapter.KEY_DIR_NAME,
                    MySimpleAdapter.KEY_STATE_NAME,
                    MySimpleAdapter.KEY_SIZE_DOWNLOAD,
                    MySimpleAdapter.KEY_SIZE_DISC, MySimpleAdapter.KEY_FLAG_IMG},
                    new int[]{R.id.labelDirName, R.id.btnAction, R.id.labelSizeInternet,
                            R.id.labelSizeDisc, R.id.imgFlag});

            listView.setLabelPull(R.string.pull_to_refresh_pull_label);
            listView.setLabelRelease(R.string.pull_to_refresh_release_label);
            listView.setLabelRefreshing(R.string.pull_to_refresh_refreshing_label);

            listView.setAdapter(adapter);

            // Pull-to-refresh makes a forced refresh without the extra loading indicator, because
            // the list already shows its own.
            listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    updateData(false, true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.purchase_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        isDestroy = true;
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs after the premium screen returns: reads the subscription again, toggles both
        // banners and resizes the list margin.
        if (requestCode == 1282) {
            isSubscribed = PromtPassportUtils.isSubscribed(getContext());
            premiumBanner.setVisibility(isSubscribed ? View.GONE : View.VISIBLE);
            premiumBannerView.setVisibility(!isSubscribed ? View.VISIBLE : View.GONE);
            updateListviewParams();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onInitUI(Bundle savedInstanceState) {
        super.onInitUI(savedInstanceState);

        isTablet = PMTUtils.isTablet(getActivity());
        isSubscribed = PromtPassportUtils.isSubscribed(getContext());

        // Both banner views are visible only when the user is not subscribed, and each opens the
        // premium screen.
        premiumBanner = findViewById(R.id.premiumBanner);
        premiumBanner.setVisibility(isSubscribed ? View.GONE : View.VISIBLE);
        premiumBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPremium();
            }
        });

        premiumBannerView = findViewById(R.id.premiumBannerView);
        premiumBannerView.setVisibility(!isSubscribed ? View.VISIBLE : View.GONE);
        premiumBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPremium();
            }
        });

        // The cast needs premiumBanner to be a Button; the crown icon is drawn to the left of its
        // text.
        Drawable crown30 = AppCompatResources.getDrawable(getContext(), R.drawable.ic_crown_30x30);
        ((Button)findViewById(R.id.premiumBanner)).setCompoundDrawablesWithIntrinsicBounds(crown30, null, null, null);

        isDestroy = false;

        if (initListView()) {
            updateData(true, false);
        }

        // A negative value means no position was passed; otherwise the first visible refresh opens
        // details for this row.
        int pos = getPosExtra();

        if (pos >= 0) {
            openDetailsFragment = true;
            selectPos = pos;
        }
    }

    /**
     * A background refresh: no loading indicator, not forced, and it does not update the details
     * fragment.
     */
    @Override
    public void updateData() {
        super.updateData();
        updateData(false, false);
    }

    /**
     * Keeps a bottom margin for the premium banner only when the user is not subscribed. The cast
     * needs listView to sit in a LinearLayout.
     */
    protected void updateListviewParams() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)listView.getLayoutParams();

        if (isSubscribed) {
            params.bottomMargin = 0;
        } else {
            params.bottomMargin = (int)getResources().getDimension(R.dimen.listview_purchase_margin);
        }

        listView.setLayoutParams(params);
    }

    /**
     * visible shows the loading indicator; force loads even when the helper is not idle and shows
     * a toast on error. Either one sets isListViewUpdate and updates the details fragment at the
     * end. For example, pull-to-refresh passes (false, true): no extra indicator, forced reload,
     * toast on failure.
     */
    public void updateData(final boolean visible, final boolean force) {

        isSubscribed = PromtPassportUtils.isSubscribed(getContext());
        updateListviewParams();

        if (visible || force) {
            isListViewUpdate = true;
        }

        if (visible) {
            // present loading indicator
            listView.setRefreshed();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                int errorId = 0;

                {
                    // wait any  running task
                    while (LanguagePackHelper.isHelperStateSearchUpdate()) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }

                    // The load is skipped while an action runs, or when the refresh is not forced
                    // and the helper is not idle. The rows are then rebuilt from the helper's
                    // current data and errorId stays 0.
                    if (LanguagePackHelper.isHelperStateRunAction() ||
                            !force && !LanguagePackHelper.isHelperStateNone()) {
                    } else {
                        try {
                            // Load errors map to messages: unknown host gives a network error,
                            // timeout and billing errors a store error, anything else an unknown
                            // error.
                            LanguagePackHelper.loadDetailsLangPack(getActivity(), false, true, true);
                        }
                        catch (UnknownHostException e) {
                            errorId = R.string.error_access_network;
                        }
                        catch (TimeoutException e) {
                            errorId = R.string.error_response_store;
                        }
                        catch (InAppBillingException e) {
                            errorId = R.string.error_response_store;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            errorId = R.string.error_unknown;
                        }
                    }
                }

                if (isDestroy || getActivity() == null) {
                    return;
                }

                List<LanguagePackInfo> list = LanguagePackHelper.getLangPacksList();

                // With no list, the refresh ends and arrData keeps its old rows.
                if (list == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                            isListViewUpdate = false;
                        }
                    });
                    return;
                }

                final ArrayList<HashMap<String, Object>> newArrData = new ArrayList<HashMap<String, Object>>();
                HashMap<String, Object> hmUserData;

                for (LanguagePackInfo pack : list) {
                    boolean pb = false;
                    boolean ed = false;
                    boolean ocr1 = false;
                    boolean ocr2 = false;

                    // Installed or internal packs count the components actually installed; other
                    // packs count the user's selections, so sizes show what would be downloaded.
                    if (pack.isInternal() || pack.getState() == EContentState.Installed) {
                        pb = pack.getPhrasebookState() == EContentState.Installed;
                        ed = pack.getDictionaryState() == EContentState.Installed;
                        ocr1 = pack.getOcr1State() == EContentState.Installed;
                        ocr2 = pack.getOcr2State() == EContentState.Installed;
                    } else {
                        pb = pack.isSelectedPhrasebooks();
                        ed = pack.isSelectedDictionary();
                        ocr1 = pack.isSelectedOcr1();
                        ocr2 = pack.isSelectedOcr2();
                    }

                    // Example: base 10 on disk and 4 to download, plus a selected phrasebook of
                    // 2.5 and 1, gives "12.50" and "5.00", each followed by the MB unit name.
                    float sizeToDisk = pack.getFilesSize();
                    float sizeToDownload = pack.getZipFilesSize();

                    // Phrasebook
                    if (pb) {
                        sizeToDisk += pack.getPbFilesSize();
                        sizeToDownload += pack.getPbZipFilesSize();
                    }

                    // Dictionary
                    if (ed) {
                        sizeToDisk += pack.getEdFilesSize();
                        sizeToDownload += pack.getEdZipFilesSize();
                    }

                    // OCR1
                    if (ocr1) {
                        sizeToDisk += pack.getOcr1FilesSize();
                        sizeToDownload += pack.getOcr1ZipFilesSize();
                    }

                    // OCR2
                    if (ocr2) {
                        sizeToDisk += pack.getOcr2FilesSize();
                        sizeToDownload += pack.getOcr2ZipFilesSize();
                    }

                    hmUserData = new HashMap<String, Object>();
                    hmUserData.put(MySimpleAdapter.KEY_DIR_NAME, pack.getTitle());
                    hmUserData.put(MySimpleAdapter.KEY_STATE_NAME, pack.getTitleState(getActivity()));
                    hmUserData.put(MySimpleAdapter.KEY_SIZE_DOWNLOAD, String.format("%.2f %s", sizeToDownload,
                            FileSystemInfo.getSizeName(getActivity(), FileSystemInfo.ESize.MB)));
                    hmUserData.put(MySimpleAdapter.KEY_SIZE_DISC, String.format("%.2f %s", sizeToDisk,
                            FileSystemInfo.getSizeName(getActivity(), FileSystemInfo.ESize.MB)));

                    // Packs without a flag URL show the bundled flag drawable.
                    if (pack.getFlagImgURL() != null) {
                        hmUserData.put(MySimpleAdapter.KEY_FLAG_IMG, pack.getFlagImgURL());
                    } else {
                        hmUserData.put(MySimpleAdapter.KEY_FLAG_IMG, R.drawable.flag);
                    }

                    newArrData.add(hmUserData);
                }

                // The message is resolved here, before the UI runnable, so the runnable only shows
                // a string.
                final String err = (errorId != 0) ? getString(errorId) : null;

                calcFreeSpace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An empty result keeps the old rows. The help layout shows when there
                            // are fewer than two rows, and selectPos goes back to 0 when the list
                            // shrinks, for example from 5 rows to 3.
                            if (!newArrData.isEmpty()) {
                                visibleLayoutHelp(newArrData.size() < 2);

                                if (newArrData.size() < arrData.size())
                                    selectPos = 0;

                                // arrData is changed in place because the adapter holds this same
                                // list.
                                arrData.clear();
                                arrData.addAll(newArrData);
                            }

                            listView.onRefreshComplete();

                            // Only visible or forced refreshes update the details fragment, and
                            // only forced ones show the error toast.
                            if (visible || force) {
                                // update details fragment
                                updateDetailsFragment(selectPos, openDetailsFragment);
                                openDetailsFragment = false;

                                if (force && err != null) {
                                    Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                                }
                            }

                            updateMemoryInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Cleared outside the try, so clicks are allowed again even if the UI
                        // update threw.
                        isListViewUpdate = false;
                    }
                });
            }
        }).start();
    }
}
