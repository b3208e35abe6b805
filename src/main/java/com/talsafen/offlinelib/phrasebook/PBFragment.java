/*
 * Hosts the phrasebook screen: it keeps the active phrase book, fills a toolbar spinner with one
 * entry per installed language pair, and swaps child fragments into a placeholder as the user
 * browses and goes back. onViewCreated picks a default book and, when visible, builds the toolbar
 * and spinner. onResume refills the spinner and registers a receiver so that installs, uninstalls
 * and updates reload the list, and onPause unregisters it. Choosing a spinner entry saves the pair
 * to preferences and loads that book, while newInstance picks the tablet or phone subclass.
 */
package com.talsafen.offlinelib.phrasebook;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.analytics.Tracker;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.offlinelib.BaseFragment;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.SpinnerData;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;

import java.util.List;

public class PBFragment extends BaseFragment implements IPhrasebookManager, SearchEdit.ISearchHandler {

    /**
     * Book the child pages read through getActivePhraseBook; it is null until onViewCreated finds
     * at least one installed book, and the install receiver resets it to null before refilling.
     */
    PhraseBook mActivePhraseBook= null;

    protected boolean blockPhraseBook = false;
    /**
     * When true, backing out of the last non-root page returns false instead of starting a fresh
     * PBRootFragment.
     */
    protected boolean mExcludeBackRoot = false;

    private ToolbarSpinnerAdapter mLangSpinnerAdapter;
    List<PhraseBookInfo>  _installedPhraseBooks = null;
    protected SearchView mSearchView;
    
    private Spinner mSpinner;

    /**
     * True once the toolbar already holds the inflated view containing spinnerLangs, so
     * updateActionBar does not inflate and wire the spinner a second time.
     */
    private boolean isActionBarCustomViewExist() {
        ActionBar ctb = getActionBar();
        View v = ctb.getCustomView();
        if (v == null)
            return false;

        View ct = v.findViewById(R.id.spinnerLangs);
        return ct != null;
    }

    /**
     * The pages get their section, phrase or results through setters, which a recreated page
     * never had, and this fragment starts its pages again from the book after it is recreated.
     * So the saved pages are not restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
    }

    /**
     * Chooses the subclass by device type; callers receive a PBFragment either way.
     */
    static public PBFragment newInstance(Context cnt) {
        PBFragment result = null;
        if (PMTUtils.isTablet(cnt)) {
            result = new PBTabletFragment2();
        } else {
            result = new PBPhoneFragment2();
        }
        return result;
    }

    @Override
    public void setActivePhraseBook(PhraseBook mActivePhraseBook) {
        this.mActivePhraseBook = mActivePhraseBook;
    }

    @Override
    public PhraseBook getActivePhraseBook() {
        return mActivePhraseBook;
    }

    @Override
    public FragmentManager getPBFragmentManager() {
        return getChildFragmentManager();
    }

    /**
     * Opens ShowTextActivity carrying only the item's translation, under the key target.
     */
    @Override
    public void showBookItem(PhraseBookItem it) {
        Bundle b = new Bundle();
        b.putString("target", it.getTranslation());
        Intent i = new Intent(getActivity(), ShowTextActivity.class);
        i.putExtras(b);
        getContext().startActivity(i);
    }

    /**
     * Left empty here, so the query the search field submits has no effect unless an override
     * handles it.
     */
    @Override
    public void OnSearch(String filter) {
    }

    @Override
    public void OnClear() {
    }
    
    /**
     * Assumes the hosting activity is a DrawerMenuActivity; any other host fails this cast.
     */
    protected ActionBar getActionBar() {
        return ((DrawerMenuActivity) getActivity()).getSupportActionBar();
    }

    protected void FillLangs() {
        FillLangs(getSelLang());
    }

    /**
     * Returns the position of the installed book whose SOURCE-TARGET string matches the active
     * book's language, both compared in upper case. With no match it returns 0, and with several
     * matches the last one wins; for example, if the second of three books matches, it returns 1.
     */
    protected int getSelLang() {
        int selIdx = 0;
        List<PhraseBookInfo> lst = PBFragment.this
                .getInstalledPhraseBooks();
        if (getActivePhraseBook() == null) {
            return selIdx;
        }
        String selLng = getActivePhraseBook().getLang().toString().toUpperCase();
        for (int i = 0; i < lst.size(); i++) {
            PhraseBookInfo pbi = lst.get(i);
            String lng = String.format("%s-%s", pbi.getSource(),
                    pbi.getTarget()).toUpperCase();
            if (selLng.compareTo(lng) == 0) {
                selIdx = i;
            }
        }
        return selIdx;
    }

    /**
     * Rebuilds the spinner from the installed list: each entry shows the book title, carries the
     * upper-case SOURCE-TARGET string as its value, and stores as data the direction id built from
     * the two language prefixes, written as decimal text. mSpinner is only assigned in
     * updateActionBar, so that must have run first, and defLangId must be a valid position in the
     * new list.
     */
    protected void FillLangs(int defLangId) {
        mLangSpinnerAdapter.clear();
        List<PhraseBookInfo> lst = getInstalledPhraseBooks();

        for (int i = 0; i < lst.size(); i++) {
            PhraseBookInfo pbi = lst.get(i);
            String lng = String.format("%s-%s", pbi.getSource(),
                    pbi.getTarget()).toUpperCase();
            SpinnerData sd = new SpinnerData(pbi.getTitle(getResources()), lng,
                    lng,
                    Integer.toString(Slid.MakeDirId(Slid.FromRFCPrefix(pbi.getSource()),
                            Slid.FromRFCPrefix(pbi.getTarget()))
                    )
            );
            mLangSpinnerAdapter.add(sd);
        }
        mLangSpinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLangSpinnerAdapter.notifyDataSetChanged();
        updateSpinnerAdapter();
        mSpinner.setSelection(defLangId);
    }
     
    /**
     * Shows crs in the placeholder with title as both its fragment tag and its back-stack name;
     * onBackPressed relies on that match to look the fragment up again from the entry name. When
     * clear_bs is set it first calls popBackStack once for each counted entry, and the fragment tagged by the
     * newest remaining entry, if found, is passed to hide within the same transaction.
     */
    protected void StartFragment(Fragment crs, String title, Boolean clear_bs) {
        FragmentManager fm = getPBFragmentManager();
        if (fm == null)
            return;
        FragmentTransaction transaction;
        if (clear_bs) {
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
        }
        transaction = fm.beginTransaction();
        if (fm.getBackStackEntryCount() > 0) {
            String lastTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            Fragment oCrs = fm.findFragmentByTag(lastTag);
            if (oCrs != null) {
                transaction.hide(oCrs);
            }
        }
        transaction.add(getPlaceholderId(), crs, title);
        transaction.show(crs);
        transaction.addToBackStack(title);
        transaction.commit();
    }

    /**
     * StartFragment and showPhrase place fragments into this id, so an override must return a real
     * container view id from the layout.
     */
    @Override
    public int getPlaceholderId() {
        return 0;
    }

    /**
     * Reapplies the toolbar title colour and attaches the adapter again, so the spinner redraws
     * with the new entries.
     */
    protected void updateSpinnerAdapter() {
        mLangSpinnerAdapter.setTextColor(getResources().getColor(R.color.tb_title_color));
        mSpinner.setAdapter(mLangSpinnerAdapter);
    }

    /**
     * The adapter is created before anything reads it. Toolbar and spinner are built only while
     * the fragment is visible to the user, and FillLangs needs the spinner that updateActionBar
     * creates, hence this order.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mLangSpinnerAdapter = CreatePBSpinnerAdapter();
        List<PhraseBookInfo> lst = getInstalledPhraseBooks();

        if (lst.size() > 0) {
            PhraseBook phrb = PhraseBookHelper.getDefaultPhraseBook(getContext(), false);
            setActivePhraseBook(phrb);
        }
        if (getUserVisibleHint()) {
            updateActionBar(true);
            FillLangs();
        }
    }

    protected ToolbarSpinnerAdapter CreatePBSpinnerAdapter() {
        ToolbarSpinnerAdapter spinnerAdapter =  null;
        return spinnerAdapter;
    }
    
    /**
     * Reads the current spinner position before clearing the active book, then refills the list
     * and reselects that position, so the user keeps the same place after a change.
     */
    private BroadcastReceiver _updatedPhraseBook = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            int curLng = getSelLang();
            setActivePhraseBook(null);
            FillLangs(curLng);
        }
    };
    
    /**
     * Listens for phrase book installs and for content installs, uninstalls and updates;
     * registered in onResume and removed in onPause so the two calls stay paired.
     */
    private void registerReicever() {
        IntentFilter intf = new IntentFilter();
        intf.addAction(PhraseBookInstallerService.ACTION_INSTALLED);
        intf.addAction(ContentInstallerService.ACTION_INSTALLED);
        intf.addAction(ContentInstallerService.ACTION_UNINSTALLED);
        intf.addAction(ContentInstallerService.ACTION_UPDATED);
        getActivity().registerReceiver(_updatedPhraseBook, intf);
    }
    
    private void unregisterReicever() {
        getActivity().unregisterReceiver(_updatedPhraseBook);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Refilling before registering makes the list reflect changes made while the fragment was
        // paused.
        FillLangs();
        registerReicever();
        Tracker.eventShowScreen(getActivity(), Tracker.Screen.Phrasebook.name());
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReicever();
    }

    /**
     * Hiding defers to the base class. Showing turns three toolbar display flags on, then inflates
     * pb_toolbar only when the spinner view is not already present, so the listener is attached
     * once.
     */
    @Override
    public void updateActionBar(boolean show) {
        if (!show) {
            super.updateActionBar(show);
            return;
        }
        ActionBar ctb = getActionBar();

        ctb.setDisplayHomeAsUpEnabled(true);
        ctb.setDisplayShowCustomEnabled(true);
        ctb.setDisplayShowTitleEnabled(true);

        if (isActionBarCustomViewExist()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View customNav = inflater.inflate(R.layout.pb_toolbar, null);
        ctb.setCustomView(customNav);
        
        mSpinner = (Spinner) customNav.findViewById(R.id.spinnerLangs);
        mSpinner.setAdapter(mLangSpinnerAdapter);
        mSpinner.
                setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                                               View itemSelected, int selectedItemPosition, long selectedId) {
                        // Selections made while the fragment is not visible change neither
                        // preferences nor the active book.
                        if (!isVisible()) {
                            return;
                        }
                        SpinnerData sc = (SpinnerData) parent
                                .getItemAtPosition(selectedItemPosition);
                        long selItId = parent.getSelectedItemId();
                        int selItPos = parent.getSelectedItemPosition();
                        SharedPreferences prefs = getSharedPreferences("PromtPhraseBookPref", Context.MODE_PRIVATE);
                        // A value such as XX-YY becomes the constant name XX_YY; a value with no
                        // matching constant makes valueOf throw.
                        PhraseBook.Lang lang = PhraseBook.Lang.valueOf(sc.value.replace("-", "_"));
                        // commit writes the pair synchronously, before the active book is switched
                        // below.
                        prefs.edit()
                                .putString("pmt_source", lang.getSource())
                                .putString("pmt_target", lang.getTarget())
                                .commit();

                        Slid.RfcPrefixFromDirId(Integer.parseInt(sc.data));
                        onChangePhraseBook(sc.value);
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
        mSpinner.setBackgroundResource(R.drawable.combobox2_pb_style);


        updateSpinnerAdapter();
    }

    /**
     * Splits the SOURCE-TARGET value at the hyphen and loads that pair's book; a value with fewer
     * than two parts leaves the active book unchanged.
     */
    protected void onChangePhraseBook(String lng) {
        String pcs[] = lng.split("-");
        if (pcs.length < 2) {
            return;
        }
        PhraseBook phrb = PhraseBookHelper.getPhraseBook(getContext(), PhraseBook.Lang.parseLang(pcs[0], pcs[1]));
        setActivePhraseBook(phrb);
    }

    List<PhraseBookInfo> getInstalledPhraseBooks() {
        List<PhraseBookInfo> lst = PhraseBookHelper.getInstalledPhraseBook(getContext());
        return lst;
    }

    /**
     * Returns null when there are no extras or phraseId is 0, which is also what getInt gives for
     * a missing key. Otherwise it makes the book for pmt_source and pmt_target active and returns
     * item phraseId from that book.
     */
    protected PhraseBookItem getCurPhrase() {
        Intent i = getMyArguments(true);
        Bundle ex = i != null ? i.getExtras() : null;
        if (ex == null) {
            return null;
        }
        int pbId = ex.getInt("phraseId");
        if (pbId == 0) {
            return null;
        }
        String ss = ex.getString("pmt_source");
        String tt = ex.getString("pmt_target");
        PhraseBook.Lang lng = PhraseBook.Lang.parseLang(ss, tt);
        PhraseBook pb = PhraseBookHelper.getPhraseBook(getContext(), lng);
        setActivePhraseBook(pb);
        PhraseBookItem result = pb != null ? pb.getItem(pbId) : null;
        return result;
    }

    public Boolean back() {
        return onBackPressed();
    }


    /**
     * Returns false when getBackStackEntryCount() reports 0 or the newest entry is PBRootFragment, leaving back
     * handling to the caller. Otherwise the top fragment goes to remove on a new transaction, popBackStackImmediate runs
     * with its tag and POP_BACK_STACK_INCLUSIVE, and the fragment named by the newest entry is
     * shown when getBackStackEntryCount() is at least 2. With nothing left, either a fresh root page starts on a
     * cleared stack, or false returns when mExcludeBackRoot is set.
     */
    @Override
    public Boolean onBackPressed() {
        FragmentManager fm = getPBFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        int cnt = fm.getBackStackEntryCount();
        String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
        if (tag.compareTo("PBRootFragment") == 0) {
            return false;
        }
        Fragment cFrm = fm.findFragmentByTag(tag);
        if (cFrm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(cFrm);
            fm.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Fragment prevFr = null;
            if (fm.getBackStackEntryCount() >= 2) {
                String pTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
                prevFr = fm.findFragmentByTag(pTag);
            }
            if (prevFr != null) {
                transaction.show(prevFr);
            } else {
                // Starting the root page still ends in true, so the host does not treat this press
                // as unhandled.
                if (fm.getBackStackEntryCount() == 0 && !mExcludeBackRoot) {
                    // при первом нажатии показываем словарь
                    StartFragment(PBRootFragment.newInstance(this, this, getCurPhrase()), "PBRootFragment", true);
                } else if (fm.getBackStackEntryCount() == 0 && mExcludeBackRoot) {
                    return false;
                }
            }
            transaction.commit();
        }
        return true;
    }

    /**
     * True only when the arguments name a phrase, which is then shown with an empty caption.
     */
    protected boolean showCurPhrase() {
        boolean result=false;
        PhraseBookItem phrase = getCurPhrase();
        if (phrase != null) {
            showPhrase("", phrase);
            result=true;
        }
        return result;
    }

    /**
     * The tag and the back-stack name are both PBPhraseFragment's simple name, which lets
     * onBackPressed find this page from the entry name.
     */
    protected void showPhrase(String sectName, PhraseBookItem it) {
        PBPhraseFragment p = PBPhraseFragment.newInstance(this, it);
        p.setCaption(sectName);

        FragmentManager fm = getPBFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(getPlaceholderId(), p,
                PBPhraseFragment.class.getSimpleName());
        transaction.addToBackStack(PBPhraseFragment.class.getSimpleName());
        transaction.commit();
    }

    /**
     * Inflates the phrasebook menu and hooks the search item's view: a submitted query goes to
     * OnSearch and false is returned, so SearchView's default submit handling still runs, while
     * text changes are ignored.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.phrasebook_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchItem);

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                OnSearch(query);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }
}
