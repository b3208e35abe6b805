package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import com.talsafen.offlinelib.BaseFragment;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Base of the view-based phrase-book screens (PBPhoneFragment, PBTabletFragment): pages
 * (BaseView) are stacked in the layout's viewPlaceHolder; the current one is shown, the ones
 * below it are hidden until back() returns to them. The stack is kept across a recreation.
 */
public class PBBaseFragment extends BaseFragment {

    private static final String KEY_CURRENT = "PBBaseFragment.current";
    private static final String KEY_VIEWS = "PBBaseFragment.views";

    /**
     * The page shown.
     */
    protected BaseView currentView;
    protected ViewGroup viewPlaceHolder;
    /**
     * The pages below currentView, the last one on top.
     */
    protected Vector<BaseView> views = new Vector<BaseView>();
    protected SearchView mSearchView;

    private PhraseBook mPhraseBook;

    /**
     * The book shown; the default installed one until another is set.
     */
    public PhraseBook getPhraseBook() {
        if (mPhraseBook == null)
            mPhraseBook = PhraseBookHelper.getDefaultPhraseBook(getContext(), false);
        return mPhraseBook;
    }

    public void setPhraseBook(PhraseBook phraseBook) {
        mPhraseBook = phraseBook;
    }

    /**
     * "src-tgt" of the book shown, null without one.
     */
    protected String getPhraseBookTitle() {
        PhraseBook book = getPhraseBook();
        return book != null ? book.getLang().toString() : null;
    }

    @Override
    protected void onInitUI(Bundle savedInstanceState) {
        viewPlaceHolder = (ViewGroup) findViewById(R.id.viewPlaceHolder);
        initRootView(savedInstanceState);
    }

    /**
     * Empties the page stack; with a saved state, currentView is the saved one (not yet added to
     * the layout, subclasses do that and then call restoreViewStack).
     */
    public void initRootView(Bundle savedInstanceState) {
        viewPlaceHolder.removeAllViews();
        views.clear();
        currentView = null;
        if (savedInstanceState != null)
            currentView = BaseView.restoreView(savedInstanceState.getBundle(KEY_CURRENT));
    }

    /**
     * Puts back the saved pages below currentView, hidden.
     */
    protected void restoreViewStack(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;
        ArrayList<Parcelable> saved = savedInstanceState.getParcelableArrayList(KEY_VIEWS);
        if (saved == null)
            return;
        for (Parcelable state : saved) {
            BaseView view = BaseView.restoreView((Bundle) state);
            if (view == null)
                continue;
            View v = view.Create(this);
            v.setVisibility(View.GONE);
            viewPlaceHolder.addView(v, 0);
            views.add(view);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentView != null)
            outState.putBundle(KEY_CURRENT, BaseView.saveView(currentView));
        ArrayList<Bundle> saved = new ArrayList<Bundle>();
        for (BaseView view : views)
            saved.add(BaseView.saveView(view));
        outState.putParcelableArrayList(KEY_VIEWS, saved);
    }

    /**
     * Shows view on top of the stack.
     */
    protected void showView(BaseView view) {
        if (currentView != null) {
            views.add(currentView);
            if (currentView.getView() != null)
                currentView.getView().setVisibility(View.GONE);
        }
        currentView = view;
        viewPlaceHolder.addView(view.Create(this));
    }

    /**
     * Drops the page shown and shows the one below; false when there is none.
     */
    public boolean back() {
        if (views.isEmpty())
            return false;
        if (currentView != null && currentView.getView() != null)
            viewPlaceHolder.removeView(currentView.getView());
        currentView = views.remove(views.size() - 1);
        if (currentView.getView() != null)
            currentView.getView().setVisibility(View.VISIBLE);
        return true;
    }

    public void onClickSection(PhraseBookSection section) {
        showView(new SectionView(section));
    }

    /**
     * A search while the results page is shown searches on that page; false when the text was
     * not handled here.
     */
    public boolean onSearchPhrase(String text) {
        if (currentView instanceof SearchPhraseView) {
            ((SearchPhraseView) currentView).Search(text);
            return true;
        }
        return false;
    }

    /**
     * Lets the user pick another installed book and starts over with it.
     */
    public void onSelectPhrasebook(View view) {
        PhraseBookHelper.selectPhraseBook(getContext(), new PhraseBookHelper.ISelectPhraseBookListener() {
            @Override
            public void onSelectPhraseBook(PhraseBook.Lang lang) {
                PhraseBook pb = PhraseBookHelper.getPhraseBook(getContext(), lang);
                if (pb != null) {
                    setPhraseBook(pb);
                    initRootView(null);
                    invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.phrasebook_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        if (mSearchView != null)
            setupSearchView();
    }

    /**
     * A submitted query searches the book.
     */
    public void setupSearchView() {
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return onSearchPhrase(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }
}
