/*
 * A phrase-book host that navigates through fragments on a back stack. A search starts a
 * PBSearchResultFragment, and a phrase-book change starts a PBRootFragment. After each back-stack
 * change, the listener refreshes the title and toggles the drawer activity's back button.
 * onViewCreated registers that listener on getPBFragmentManager(). When a current phrase is
 * preset, onViewCreated also titles the screen from the phrase's section, shows the phrase and
 * sets blockPhraseBook, so the next onChangePhraseBook skips starting the root fragment.
 * _isFragmentVisible is reset in onCreateView and set after each phrase-book change, and it lets
 * later changes to the same language be ignored.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.ToolbarDirSpinnerAdapter;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

public class PBPhoneFragment2 extends PBFragment {
    /**
     * The top entry's name is also used as its fragment tag. The back button shows unless that
     * entry is "PBRootFragment", and a top fragment implementing IPBUpdateTitle refreshes its own
     * title. An empty stack restores the host title and hides the back button.
     */
    FragmentManager.OnBackStackChangedListener mOnBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fm = getPBFragmentManager();
            Boolean isBackButton = false;
            if (fm.getBackStackEntryCount() > 0){
                String curFragment = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1).getName();
                // For example, a top entry named "PBSearchResultFragment" shows the back button,
                // while "PBRootFragment" hides it.
                isBackButton = (curFragment.compareTo("PBRootFragment") != 0);
                Fragment fragment = fm.findFragmentByTag(curFragment);
                if (fragment != null){
                    if (fragment instanceof IPBUpdateTitle) {
                        ((IPBUpdateTitle) fragment).UpdateTitle();
                    }
                }
            }else{
                UpdateTitle();
            }
            ((DrawerMenuActivity)getActivity()).ShowBackButton(isBackButton);
        }
    };

    private boolean _isFragmentVisible = false;
    /**
     * Re-shows an existing search-result fragment found by its simple-name tag and reports whether
     * one was there; it never creates a new fragment.
     */
    private Boolean TryShowSearch(){
        FragmentManager fm = getPBFragmentManager();
        Fragment fragment = fm.findFragmentByTag(PBSearchResultFragment.class.getSimpleName());
        if (fragment != null){
            FragmentTransaction ft = fm.beginTransaction();
            ft.show(fragment);
            ft.commit();
            return true;
        }
        return false;
    }

    private Boolean isSearchActive(){
        FragmentManager fm = getPBFragmentManager();
        // Guards the fm.getBackStackEntryCount()-1 index below against -1.
        if (fm.getBackStackEntryCount() == 0)
            return false;
        String curFragment = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1).getName();
        // True only when the entry at fm.getBackStackEntryCount()-1 carries PBSearchResultFragment's simple name, that
        // fragment exists and it is visible.
        if (curFragment.compareTo(PBSearchResultFragment.class.getSimpleName()) != 0)
            return false;
        Fragment fragment = fm.findFragmentByTag(curFragment);
        if (fragment == null)
            return false;
        return fragment.isVisible();
    }
    @Override
    protected ToolbarSpinnerAdapter CreatePBSpinnerAdapter() {
        return new ToolbarDirSpinnerAdapter(getActivity(), R.layout.pb_spinner_item);
    }

    @Override
    public void OnSearch(String text) {
        // Each search starts a new result fragment holding the active book's matches for the text,
        // named and tagged with the class's simple name, which is the tag isSearchActive and
        // TryShowSearch look for.
        StartFragment(PBSearchResultFragment.newInstance(this, getActivePhraseBook().findItems(text)),
                PBSearchResultFragment.class.getSimpleName(), false);
    }

    @Override
    public int getPlaceholderId() {
        return R.id.layoutRoot;
    }

    @Override
    protected void onChangePhraseBook(String lang) {
        // Returns early only when a change was already handled since the view was created and the
        // active book's language string equals lang, ignoring case.
        if (_isFragmentVisible && getActivePhraseBook() != null && getActivePhraseBook().getLang().toString().equalsIgnoreCase(lang)){
            return;
        }

        super.onChangePhraseBook(lang);
        // A preset phrase suppresses the root fragment exactly once, because the flag is cleared
        // right after, so later changes start the root normally.
        if (!blockPhraseBook) {
            StartFragment(PBRootFragment.newInstance(this, this, getCurPhrase()), "PBRootFragment", true);
        }
        blockPhraseBook = false;
        _isFragmentVisible = true;
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Resetting this on each new view means the first phrase-book change after recreation is
        // never skipped.
        _isFragmentVisible = false;
        return inflater.inflate(R.layout.pb_phone2, container, false);
    }

    @Override
    public void onDestroy() {
        FragmentManager fm = getChildFragmentManager();
        // Unregisters the back-stack listener before the fragment is destroyed.
        fm.removeOnBackStackChangedListener(mOnBackStackListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Used by the back-stack listener when no entries remain.
     */
    void UpdateTitle(){
        ((AppCompatActivity)getActivity()).setTitle(getActivity().getString(R.string.phrase_book_title));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getPBFragmentManager();
        PhraseBookItem pbItem = getCurPhrase();

        // A preset phrase blocks the next root-fragment start, and mExcludeBackRoot is set to the
        // same value.
        blockPhraseBook = (pbItem != null);
        mExcludeBackRoot = blockPhraseBook;

        if (pbItem != null) {
            String title = "", subtitle = "";
            PhraseBookSection phraseBookSection = null;
            try {
                // A lookup failure is swallowed and leaves the section null, so the title is not
                // changed but the phrase is still shown.
                phraseBookSection = getActivePhraseBook().getPhraseBookItemSection(pbItem.getId());
            }catch(Exception e){
            }
            if (null != phraseBookSection ) {
                PhraseBookSection parentSection = phraseBookSection.getParent();
                if (parentSection != null){
                    // A section whose parent has id 0, or which has no parent, supplies the title
                    // itself. A deeper section gives its parent's name as the title and its own
                    // name as the subtitle passed to showPhrase.
                    if (parentSection.getId() == 0) {
                        title = phraseBookSection.getName();
                    }else {
                        title = parentSection.getName();
                        subtitle = phraseBookSection.getName();
                    }
                }else{
                    title = phraseBookSection.getName();
                }
                if (!title.isEmpty()){
                    ((AppCompatActivity) getActivity()).setTitle(title);
                }
            }

            showPhrase(subtitle, pbItem);
        }

        // Without a fragment manager, no listener is registered and back-stack changes will not
        // update the title or back button.
        if (fm == null) return;
        fm.addOnBackStackChangedListener(mOnBackStackListener);
    }
}
