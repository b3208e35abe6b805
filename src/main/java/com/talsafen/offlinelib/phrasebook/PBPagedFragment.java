/*
 * Shows a phrasebook section whose subsections become tabs in a ViewPager with a sliding tab
 * strip, one PBTabSectionFragment per subsection. newInstance returns this pager only for sections
 * that have subsections, and a PBSectionFragment otherwise. The setters must run before onCreate,
 * which builds the tab list from the section, and before onViewCreated, which attaches the adapter
 * and jumps to the preselected subsection. The adapter records whichever page the pager makes
 * primary so that getActiveFragment can reach it.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.talsafen.drawermenu.SlidingTabLayout;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookSection;

import java.util.ArrayList;
import java.util.List;

public class PBPagedFragment extends PBBaseFragment2 implements IPBUpdateTitle {

    private PBFragmentPagerAdapter mAdapter;
    private PhraseBookSection mSection;
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    PagerAdapter pagerAdapter;
    SearchView mSearchView;
    private SearchEdit.ISearchHandler searchHandler;
    IPhraseBookSelectListener mSelectListener;
    /**
     * One entry per subsection, built in onCreate; a position in this list is the pager's page
     * position.
     */
    private List<PBPagedItem> mTabs=new ArrayList<PBPagedItem>();

    /**
     * Subsection to open first, matched by id in onViewCreated; when null, no page is selected
     * explicitly and the pager stays on its first page.
     */
    private PhraseBookSection mSectPreSelected=null;

    /**
     * Null until the pager has reported a primary page.
     */
    private Fragment getActiveFragment() {
        return mAdapter.getCurrentFragment();
    }


    /**
     * The search handler and the preselection are used only on the paged path; a section without
     * subsections gets only the section, the manager and the listener.
     */
    static Fragment newInstance(PhraseBookSection section,
                                PhraseBookSection selected, IPhrasebookManager manager, SearchEdit.ISearchHandler sh, IPhraseBookSelectListener listener) {
        Fragment result=null;
        if (section.getSubSectionCount()>0) {
            PBPagedFragment frm = new PBPagedFragment();
            frm.setPBSection(section);
            frm.setPBManager(manager);
            frm.setSearchHandler(sh);
            frm.setSelectListener(listener);
            frm.setPreSelectedSection(selected);
            return frm;
        }
        else {
            return PBSectionFragment.newInstance(section, manager, listener);
        }
    }

    /**
     * Needs setPBSection to have been called, since the title is the section's name.
     */
    @Override
    public void UpdateTitle() {
        getActivity().setTitle(mSection.getName());
    }

    /**
     * Returns an empty string while mSearchView is unset.
     */
    public String getSearchFilterText() {
        String sResult="";
        if (mSearchView!=null) {
            sResult=mSearchView.getQuery().toString();
        }
        return sResult;
    }

    /**
     * Holds what one tab needs to build its page on demand; each call to createFragment builds a
     * new page fragment from the stored section, parent, manager and listener.
     */
    public static class PBPagedItem {
        private final CharSequence mTitle;
        private final int mId;
        private PhraseBookSection mSect;
        private IPhrasebookManager mMan;
        private PBPagedFragment mPagedParent;
        private IPhraseBookSelectListener mListener;
        PBPagedItem(CharSequence title, int id, PhraseBookSection sect,
                    PBPagedFragment parent, IPhraseBookSelectListener listener, IPhrasebookManager man) {
            mTitle = title; mId = id; mSect=sect; mPagedParent=parent; mListener = listener; mMan=man;
        }

        /**
         * @return A new Fragment to be displayed by the ViewPager
         */
        Fragment createFragment() {
            return PBTabSectionFragment.newInstance(mSect, mPagedParent, mMan, mListener);
        }

        /**
         * @return the title which represents this tab
         */
        CharSequence getTitle() {
            return mTitle;
        }
    }

    /**
     * Page count and titles come straight from mTabs, so mTabs must be filled before this adapter
     * is attached to the pager.
     */
    class PBFragmentPagerAdapter extends FragmentStatePagerAdapter {

        Fragment mCurItem=null;
        PBFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment result= mTabs.get(i).createFragment();
            return result;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getTitle();
        }

        public Fragment getCurrentFragment() {
            return mCurItem;
        }

        /**
         * Updates mCurItem only when the pager reports a different primary object, so
         * getCurrentFragment returns the current primary page.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (getCurrentFragment()!=object) {
                mCurItem = (Fragment)object;
            }
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return super.isViewFromObject(view, object);
        }
    }

    /**
     * Rebuilds the tabs from the section's subsections each time the fragment is created, clearing
     * the list first so a recreated instance does not add duplicate tabs; mSection must already be
     * set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTabs.clear();
        for (int i = 0; i < mSection.getSubSectionCount(); i++) {
            PhraseBookSection sc = mSection.getSubSection(i);
            String tNm=sc.getName();
            mTabs.add(new PBPagedItem(sc.getName(), i, sc, this, mSelectListener, mManager));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.tab_phrase_section,container,false);
        return v;
    }

    @Override
    public Boolean onPBBackPressed() {
        return super.onPBBackPressed();
    }

    /**
     * Uses the child fragment manager so the tab pages belong to this fragment. The preselected
     * tab is found by comparing section ids, and the first matching position wins.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mAdapter = new PBFragmentPagerAdapter(getChildFragmentManager()));
        mViewPager.setBackgroundColor(getResources().getColor(R.color.tb_color_phrase));
        if (mSectPreSelected!=null) {
            for (int i = 0; i< mTabs.size(); i++) {
                if (mTabs.get(i).mSect.getId() == mSectPreSelected.getId()) {
                    mViewPager.setCurrentItem(i);
                    break;
                }
            }
        }

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.pb_tab_text, R.id.pb_tab_title);
        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.tb_color_phrase));
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Every tab uses the same indicator colour, and dividers use the same colour as the strip
        // and pager backgrounds.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.pager_history_indicator);
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.tb_color_phrase);
            }

        });
    }

    /**
     * Does not call the base implementation, so this page adds nothing to the options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Required before onCreate and UpdateTitle run.
     */
    public void setPBSection(PhraseBookSection sect) {
        mSection = sect;
    }

    /*
     * устанавливает раздел в котором надо показать содержимое (tab)
     * */
    public void setPreSelectedSection(PhraseBookSection preSel) {
        mSectPreSelected=preSel;
    }

    public void setSearchHandler(SearchEdit.ISearchHandler searchHandler) {
        this.searchHandler=searchHandler;
    }
    
    public void setSelectListener(IPhraseBookSelectListener selectListener) {
        this.mSelectListener = selectListener;
    }
}
