/*
 * Shows the top-level sections of the active phrase book as a list, and when one is tapped, puts a
 * PBPagedFragment for that section into the manager's placeholder. The active book is shared state
 * held by mManager; setPhraseBook writes it there and caches its root section, which the list
 * adapter reads by row position. onViewCreated loads a default book when any is installed, wires
 * the book-selector button and the search box, and on tablets opens a section straight away:
 * either the first one, or the one that holds the phrase item passed to newInstance. Install info
 * for the active language pair is looked up lazily and cached.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.List;

public class PBRootFragment extends PBBaseFragment2 implements IPBUpdateTitle {

    /**
     * Index of the highlighted row, or -1 until a section is chosen, so that no row uses the
     * selected layout; the adapter compares each row index with it.
     */
    private int posSelected = -1;

    // UI
    private ListView listSections;
    private View layoutSearchPhrase;
    private Button phraseBookSelect = null;

    // Data
    private PhraseBookSection rootSection;

    /**
     * Filled on the first call to getInstalledPhraseBooks and not refreshed afterwards. Its size
     * decides whether a default book is loaded and whether the selector button is shown.
     */
    List<PhraseBookInfo> _installedPhraseBooks;
    List<PhraseBookInfo> getInstalledPhraseBooks() {
        if (_installedPhraseBooks == null)
            _installedPhraseBooks = PhraseBookHelper.getInstalledPhraseBook(getContext());
        return _installedPhraseBooks;
    }

    PhraseBookInfo _pbi = null;
    /**
     * Queries the helper again only when nothing is cached or the cached source or target differs,
     * ignoring case, from the active book's pair. Example: cached en→de while the active book is
     * en→fr, so the target mismatch triggers a new lookup. Needs an active phrase book, because
     * getPhraseBook() is dereferenced.
     */
    PhraseBookInfo getPhraseBookInfo() {
        if (_pbi == null) {
            _pbi = PhraseBookHelper.getInstalledPhraseBookInfo(getContext(), getPhraseBook().getLang().getSource(), getPhraseBook().getLang().getTarget());
        }
        else {
            if ((!_pbi.getSource().equalsIgnoreCase(getPhraseBook().getLang().getSource())) ||
                    (!_pbi.getTarget().equalsIgnoreCase(getPhraseBook().getLang().getTarget()))) {
                _pbi = PhraseBookHelper.getInstalledPhraseBookInfo(getContext(), getPhraseBook().getLang().getSource(), getPhraseBook().getLang().getTarget());
            }
        }

        return _pbi;
    }

    public PhraseBook getPhraseBook() {
        return mManager.getActivePhraseBook();
    }

    /**
     * Gives null when no book is active; onViewCreated hides the selector button for a null or
     * empty title.
     */
    protected String getPhraseBookTitle() {
        String phraseBookTitle = null;
        if (mManager.getActivePhraseBook() != null) {
            phraseBookTitle = mManager.getActivePhraseBook().getLang().toString();
        }
        return phraseBookTitle;
    }

    /**
     * Falls back to an empty string when no book is active or no install info is found, so
     * getListImage can call contains and startsWith without a null check.
     */
    public String getPhraseBookVersion() {
        String version = "";
        if (getPhraseBook() != null) {
            PhraseBookInfo phraseBookInfo = getPhraseBookInfo();

            if (phraseBookInfo != null)
                version = phraseBookInfo.getVersion();
        }
        return version;
    }

    private SearchEdit.ISearchHandler mSearchHandler = null;
    private PhraseBookItem mPhraseBookItem = null;
    private IPhraseBookSelectListener mSelectSectionListener = null;
    /**
     * The manager, search handler and optional item are stored in instance fields, not in an
     * arguments Bundle. A non-null pbItem makes the tablet path in onViewCreated open that
     * phrase's section and then the phrase itself.
     */
    public static Fragment newInstance(IPhrasebookManager manager,
                                       SearchEdit.ISearchHandler searchHandler, PhraseBookItem pbItem) {
        PBRootFragment f = new PBRootFragment();
        f.setPBManager(manager);
        f.setSearchHandler(searchHandler);
        f.setPhraseBookItem(pbItem);

        return f;
    }
    private void setPhraseBookItem(PhraseBookItem pbItem) {
        mPhraseBookItem = pbItem;
    }
    private void setSearchHandler(SearchEdit.ISearchHandler searchHandler) {
        mSearchHandler = searchHandler;
    }

    // own ui
    private SearchEdit searchEdit = null;

    /**
     * Moves the highlight, redraws the visible rows so each one re-inflates with the right layout,
     * tells the listener which subsection was picked, then replaces the placeholder's content with
     * a paged fragment for it. The transaction goes on the back stack only on phones, so Back
     * returns to this list there; on tablets each choice simply replaces the previous detail pane.
     */
    private void updateSelection(int pos) {
        posSelected = pos;
        listSections.invalidateViews();

        if (mSelectSectionListener != null) {
            mSelectSectionListener.onSelectSection(rootSection.getSubSection(pos));
        }

        FragmentManager fragmentManager = getPBFragmentManager();
        if (fragmentManager == null)
            return;
        // Looks up this fragment by its class-name tag and removes it only when it sits in the
        // manager's placeholder, the container that replace targets below.
        Fragment prevFragment = fragmentManager.findFragmentByTag(PBRootFragment.class.getSimpleName());
        FragmentTransaction transact = fragmentManager.beginTransaction();
        if (prevFragment.getId() == mManager.getPlaceholderId())
            transact.remove(prevFragment);

        Fragment newFragment = PBPagedFragment.newInstance(rootSection.getSubSection(pos), null, mManager, mSearchHandler, null);
        // Tagged with its class name so that later lookups by tag can find it.
        transact.replace(mManager.getPlaceholderId(), newFragment, newFragment.getClass().getSimpleName());

        if (!PMTUtils.isTablet(getContext()))
            transact.addToBackStack(newFragment.getClass().getSimpleName());

        transact.commit();
    }

    /**
     * Picks a drawable by resource name at runtime, returning 0 for no image. A version containing
     * ".e." gets no image. Otherwise the name is a prefix plus the section id: "t2_" for versions
     * starting with "2.", else "t". If that resource is missing, plain "t" plus the id is tried,
     * then R.drawable.t700. Example: version "2.1" with section id 5 tries t2_5, then t5, then
     * t700.
     */
    private int getListImage(PhraseBookSection section) {
        int id = 0;
        String pbVersion = getPhraseBookVersion();
        if (pbVersion.contains(".e.")) {
            return id;
        }
        else {
            String s = "t";
            if  ((!pbVersion.isEmpty()) && (pbVersion.startsWith("2.")))
                s = "t2_";
            id = getActivity().getResources().
                    getIdentifier(s + section.getId(), "drawable",
                            getActivity().getPackageName());
            if (id == 0) {
                id = getActivity().getResources().
                        getIdentifier("t" + section.getId(), "drawable",
                                getActivity().getPackageName());
                if (id == 0)
                    id = R.drawable.t700;
            }
        }
        return id;
    }

    /**
     * Resets the action bar title when this fragment becomes menu-visible. Assumes the host is an
     * AppCompatActivity with a support action bar.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            ActionBar ab = ((AppCompatActivity) getActivity()).
                    getSupportActionBar();
            ab.setTitle(getActivity().getString(R.string.phrase_book_title));
        }
    }

    public Boolean onPBBackPressed() {
        return super.onPBBackPressed();
    }

    /**
     * Rows come from rootSection's subsections, and getItem returns null, so clicks are resolved
     * by position. Each row is inflated fresh and the recycled view is ignored, which lets the
     * selected and unselected rows use different layouts.
     */
    private class SectionListAdapter extends BaseAdapter {

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return i;
        }

        public int getCount() {
            return rootSection.getSubSectionCount();
        }

        public View getView(int i, View view, ViewGroup viewGroup) {

            PhraseBookSection sectionItem = rootSection.getSubSection(i);

            // The selected row uses its own layout; invalidateViews in updateSelection forces the
            // switch when the selection changes.
            int vLinearLayoutId = (i == posSelected) ? R.layout.pb_section_selected_line : R.layout.pb_section_line;
            View v = getActivity().getLayoutInflater().inflate(vLinearLayoutId, viewGroup, false);
            ImageView section_image = (ImageView) v.findViewById(R.id.section_image);
            int resId = getListImage(sectionItem);
            // A 0 from getListImage means no image, so the view is collapsed rather than left
            // blank.
            if (resId == 0)
                section_image.setVisibility(View.GONE);
            else {
                section_image.setImageResource(resId);
                section_image.setVisibility(View.VISIBLE);
            }
            TextView section_name = (TextView) v.findViewById(R.id.section_name);
            section_name.setText(sectionItem.getName());

            TextView section_description = (TextView) v.findViewById(R.id.section_description);
            section_description.setText(sectionItem.getDescription());

            ImageView pointerImage = (ImageView) v.findViewById(R.id.section_pointer_image);
            pointerImage.setImageResource(R.drawable.pb_top_level_sections_pointer);

            return v;
        }
    }

    /**
     * Opens the helper's book chooser. On a pick, it loads that book and makes it active, which
     * also replaces rootSection, then refreshes the rows, relabels the button and rebuilds the
     * options menu. posSelected is left unchanged.
     */
    public void onSelectPhrasebook(View view) {
        PhraseBookHelper.selectPhraseBook(getContext(), new PhraseBookHelper.ISelectPhraseBookListener() {
            @Override
            public void onSelectPhraseBook(PhraseBook.Lang phraseLang) {
                PhraseBook pb = PhraseBookHelper.getPhraseBook(getContext(), phraseLang);
                setPhraseBook(pb);
                ((SectionListAdapter)listSections.getAdapter()).notifyDataSetChanged();
                if (phraseBookSelect != null)
                    phraseBookSelect.setText(phraseLang.toString());
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean defaultPhrasebook = false;
        // A default book is loaded only when at least one is installed; otherwise the
        // getRootSection call below depends on a book already active in the manager.
        if (getInstalledPhraseBooks().size() > 0) {
            PhraseBook phraseBook = PhraseBookHelper.getDefaultPhraseBook(getContext(), defaultPhrasebook);
            setPhraseBook(phraseBook);
        }
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        layoutSearchPhrase = view.findViewById(R.id.layoutSearchPhrase);
        // The search layout stays hidden, although SearchEdit is still attached to it below.
        layoutSearchPhrase.setVisibility(View.GONE);
        phraseBookSelect = (Button) view.findViewById(R.id.phraseBookSelect);
        // Shown only with two or more installed books, and hidden again below when there is no
        // title.
        phraseBookSelect.setVisibility(getInstalledPhraseBooks().size() > 1 ? View.VISIBLE : View.GONE);
        phraseBookSelect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                onSelectPhrasebook(v);
            }
        });
        String phraseBookTitle = getPhraseBookTitle();
        if (!TextUtils.isEmpty(phraseBookTitle))
            phraseBookSelect.setText(phraseBookTitle);
        else
            phraseBookSelect.setVisibility(View.GONE);

        searchEdit = new SearchEdit(getContext());
        searchEdit.Attach(layoutSearchPhrase);
        searchEdit.setOnSearchHandler(mSearchHandler);
        if (getPhraseBook() == null)
            return;
        //root secton
        rootSection = getPhraseBook().getRootSection();

        listSections = (ListView) view.findViewById(R.id.listSections);
        listSections.setClickable(true);
        // This listener does nothing; selection is driven only by item clicks.
        listSections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        listSections.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
                updateSelection(pos);
            }
        });

        listSections.setAdapter(new SectionListAdapter());

        // On tablets a section opens without a tap, either the first one or the one holding
        // mPhraseBookItem.
        if (PMTUtils.isTablet(getContext())) {
            if (mPhraseBookItem == null) {
                updateSelection(0);
            }
            else {
                // Maps the item to a top-level row. If its section has no parent, or the parent's
                // id is 0, the section itself is top-level. Otherwise the parent's id is used and
                // the section's name becomes the child name. Example: an item in section 12 whose
                // parent is 3 selects the row with id 3 and passes section 12's name.
                PhraseBookSection section = getPhraseBook().getPhraseBookItemSection(mPhraseBookItem.getId());
                String childSectionName = "";
                if (section != null) {
                    int sectionId = 0;//subsection id
                    PhraseBookSection parentSecton = section.getParent();
                    if (parentSecton == null)
                        sectionId = section.getId();//section from root section
                    else
                        if (parentSecton.getId() == 0)
                            sectionId = section.getId();//section from root section
                    else {
                            sectionId = parentSecton.getId();
                            childSectionName = section.getName();
                        }

                    // Linear search by id. When no row matches, i ends equal to the count and no
                    // selection is made.
                    int i = 0;
                    for (; i< rootSection.getSubSectionCount(); i++) {
                        PhraseBookSection curSection = rootSection.getSubSection(i);
                        if (curSection.getId() == sectionId) {
                            break;
                        }
                    }
                    if (i <  rootSection.getSubSectionCount()) {
                        updateSelection(i);
                    }
                }

                // The phrase is shown even when its section was not found. The item is then
                // cleared so that a later onViewCreated does not reopen it.
                PBSectionFragment.showPhrase(getActivity(), mPhraseBookItem, childSectionName, getPBManager());
                mPhraseBookItem = null;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu,
                                    @NonNull MenuInflater inflater) {
    }

    /**
     * Sets the activity title, whereas setMenuVisibility and setUserVisibleHint set it on the
     * support action bar.
     */
    @Override
    public void UpdateTitle() {
        getActivity().setTitle(getActivity().getResources().
                getString(R.string.phrase_book_title));
    }

    /**
     * Does the same title update as setMenuVisibility, but for the user-visible-hint callback.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ActionBar ab = ((AppCompatActivity) getActivity()).
                    getSupportActionBar();
            ab.setTitle(getActivity().getString(R.string.phrase_book_title));
        }
    }

    public void setOnSelSectionListener(IPhraseBookSelectListener selectSectionListener) {
        mSelectSectionListener = selectSectionListener;
    }

    /**
     * Writes the shared active book and caches its root; pb must be non-null. The list is not
     * refreshed here, so callers notify the adapter themselves.
     */
    public void setPhraseBook(PhraseBook pb) {
        mManager.setActivePhraseBook(pb);
        rootSection = pb.getRootSection();

    }

    /**
     * Only inflates the layout; all view wiring happens in onViewCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.pb_root, container, false);
        return view;
    }
}
