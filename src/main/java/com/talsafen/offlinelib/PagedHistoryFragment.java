/*
 * Shows translation history as two swipeable tabs, mode 0 and mode 1, each a HistoryFragment built
 * from the entries in mTabs. The pager adapter records whichever page is primary, and search,
 * clear and updateView act on that page. When the activity needs the cloud and the user is signed
 * in, selecting a tab, resuming and clearing on the second tab run Synchronize.synchronize in the
 * background, then reload the shown page if it is the second tab. mTabs is filled in onCreate and
 * must be ready before onViewCreated binds the adapter and tab colorizer to it.
 */
package com.talsafen.offlinelib;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talsafen.analytics.Tracker;
import com.talsafen.drawermenu.SlidingTabLayout;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.util.ArrayList;
import java.util.List;


public class PagedHistoryFragment extends BaseFragment {

	/**
	 * Index equals pager position; read by the adapter and the tab colorizer.
	 */
	private List<HistoryPagerItem> mTabs = new ArrayList<HistoryPagerItem>();
	private SlidingTabLayout mSlidingTabLayout;
	private ViewPager mViewPager;
	private HistoryFragmentPagerAdapter mAdapter;

	/**
	 * Set in onCreateOptionsMenu; null until the menu is built.
	 */
	SearchView mSearchView;


	/**
	 * Shows a toast and returns true at 1000 or more favorites, e.g. 999 gives false and 1000
	 * gives true.
	 */
	private boolean favLimitExceeded(Context context){
        if (new Favorites().getElements(context).size() >= 1000) {
            Toast.makeText(context, R.string.limit_error, Toast.LENGTH_SHORT).show();
            return true;
        }
		return false;
	}

    /**
     * True only if an active network exists and is connected; getActiveNetworkInfo returns null
     * when there is none.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	
	/**
	 * Acts only when the second tab is showing, calling setPage(1) on the primary fragment; any
	 * exception, such as mCurItem still being null, is swallowed.
	 */
	private void updateView() {
		if (mViewPager.getCurrentItem() != 0) {
			try {
				mAdapter.mCurItem.setPage(1);
			} catch (Exception e) {
				
			}
			
		}
	  }
	
	/**
	 * Empty string until the options menu has created the search view.
	 */
	public String getSearchFilterText() {
		if (mSearchView != null)
			return mSearchView.getQuery().toString();
		else
			return "";
	}
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState)
	  {
	    super.onCreate(savedInstanceState);
	    
    	// Cleared first so the list holds exactly these two entries, at positions 0 and 1 with
    	// modes 0 and 1.
    	mTabs.clear();
    	mTabs.add(new HistoryPagerItem(this, getResources().getString(R.string.tabAllTrans), 0, getResources().getColor(R.color.pager_history_indicator), getResources().getColor(R.color.pager_history_divider)));
    	mTabs.add(new HistoryPagerItem(this, getResources().getString(R.string.tabFav), 1, getResources().getColor(R.color.pager_history_indicator), getResources().getColor(R.color.pager_history_divider)));
	    
	    // Required for onCreateOptionsMenu to be called for this fragment.
	    setHasOptionsMenu(true);
	  }

	  @Override
	  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);

	    ((PMTProjActivityBase)getActivity()).addHistoryMenu(menu, inflater);

	    final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    // Relies on addHistoryMenu having added the action_search item with a SearchView action
	    // view.
	    mSearchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
	    
	    {
	        // AppCompat's inner search text field, looked up by id and null-checked before its
	        // text is set to white.
	        final SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);

	        if (searchTextView != null)
	        	searchTextView.setTextColor(Color.WHITE);
	    }
	    mSearchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
	    });
	    
	    
	    // Submit and every text change both filter the primary page with the current text;
	    // returning false keeps the view's default handling.
	    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				  if (mAdapter.getCurrentFragment()!=null){
		        	   
	            mAdapter.getCurrentFragment().UpdateList(query);
		           }
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				  if (mAdapter.getCurrentFragment()!=null){
			        	   
		            mAdapter.getCurrentFragment().UpdateList(newText);
			           }
				return false;
			}
		});

		int titleColor = getResources().getColor(R.color.tb_title_color);
		
		if (menu.findItem(R.id.menu_clear)!=null)
	    {
			// Each output channel is the icon's channel multiplied by the matching 0 to 255
			// component of titleColor, with alpha unchanged; for 0xFF336699 the factors are 51,
			// 102 and 153.
			float colorTransform[] = {
				    /* red   */ (titleColor>>16)&0xFF, 0, 0, 0, 0,
				    /* green */ 0, (titleColor>>8)&0xFF, 0, 0, 0,
				    /* blue  */ 0, 0, (titleColor>>0)&0xFF, 0, 0,
				    /* alpha */ 0, 0, 0, 1, 0
				};
			
			// color transform filter
			ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter( colorTransform );
						
			Drawable norm = menu.findItem(R.id.menu_clear).getIcon();
			norm.setColorFilter(colorFilter);
	    }
	  }

	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.tab_history, container, false);
	  }

	  @Override
	  public void onViewCreated(View view, Bundle savedInstanceState) {
		  // The adapter must be set on the pager before the tab strip is bound to it.
		  mViewPager = (ViewPager) view.findViewById(R.id.viewpager);

		    mAdapter = new HistoryFragmentPagerAdapter(getChildFragmentManager());
		    mViewPager.setAdapter(mAdapter);
		    mViewPager.setBackgroundColor(getResources().getColor(R.color.pager_history_backgroud));

		    mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		    mSlidingTabLayout.setCustomTabView(R.layout.history_tab_text, R.id.history_tab_title);
		    mSlidingTabLayout.setViewPager(mViewPager);
		    mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.pager_history_backgroud));
		    // A sync starts on every tab selection, not only when the second tab is chosen;
		    // updateView afterwards refreshes only the second tab.
		    mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		    	@Override
		        public void onPageScrolled(int position, float positionOffset,
		                int positionOffsetPixels) {
		    		
		        }

		        @Override
		        public void onPageSelected(int position) {
		            if (((PMTProjActivityBase)getActivity()).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(getContext())) {
		            	AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){
		        			
		      	    	    @Override
		      	    	    protected Void doInBackground(Void... params) {
		      	    	    		Synchronize.synchronize(getContext());
		      	    	    	return null;
		      	    	    }

		      	    	    protected void onPostExecute(Void param){
		      	    	    	 updateView();
		      	    	        super.onPostExecute(param);
		      	    	        
		      	    	    }
		      	     };
		      	     asyncTask.execute();
		            }
		        }

		        @Override
		        public void onPageScrollStateChanged(int state) {
		        }
		    });
		    // Colors come from mTabs by position, so the list must cover every pager position.
		    mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			      @Override
			      public int getDividerColor(int position) {
			        return mTabs.get(position).getDividerColor();
			      }

			      @Override
			      public int getIndicatorColor(int position) {
			        return mTabs.get(position).getIndicatorColor();
			      }
			    });
	  }

	  /**
	   * Immutable description of one tab; createFragment builds its page.
	   */
	  static class HistoryPagerItem {

	    private PagedHistoryFragment mPagedParent;
	    private final CharSequence mTitle;
	    
	    private final int mMode;
	    private final int mIndicatorColor;
	    private final int mDividerColor;

	    HistoryPagerItem(PagedHistoryFragment pagedParent, CharSequence title, int mode, int indicatorColor, int dividerColor) {
	      mTitle = title;
	      mIndicatorColor = indicatorColor;
	      mDividerColor = dividerColor;
	      mMode = mode;
	      mPagedParent = pagedParent;
	    }

	    /**
	     * Each call builds a new fragment; the adapter requests one only when no fragment exists
	     * for the position.
	     */
	    Fragment createFragment() {
	      return HistoryFragment.newInstance(mMode, mPagedParent);
	    }

	    CharSequence getTitle() {
	      return mTitle;
	    }

	    int getIndicatorColor() {
	      return mIndicatorColor;
	    }

	    int getDividerColor() {
	      return mDividerColor;
	    }
	  }
	  
	  class HistoryFragmentPagerAdapter extends FragmentPagerAdapter {
		  HistoryFragment mCurItem = null;
		    
		    public HistoryFragmentPagerAdapter(FragmentManager fm) {
		      super(fm);
		    }

		    @Override
		    public Fragment getItem(int position) {
		    	return mTabs.get(position).createFragment();
		    }

		    @Override
		    public int getCount() {
		      return mTabs.size();
		    }

		    @Override
		    public CharSequence getPageTitle(int position) {
		    	CharSequence cs = mTabs.get(position).getTitle();
		    	return cs;
		    }

		    /**
		     * Item id equals position, so each tab keeps the same fragment tag.
		     */
		    @Override
			public long getItemId(int position) {
				return position;
			  }
		    @Override
		    public void finishUpdate(ViewGroup container) {
		        super.finishUpdate(container);
		 }
		    @Override
		    public Object instantiateItem(ViewGroup container, int position) {
		    	return super.instantiateItem(container, position);
		    }
		    
		    @Override
		    public void startUpdate(ViewGroup container) {
		    	super.startUpdate(container);
		    }
		    
		    @Override
		    public boolean isViewFromObject(View view, Object object) {
		        return super.isViewFromObject(view, object);
		    }
		    
		    @Override
		    public void setPrimaryItem(ViewGroup container, int position, Object object) {
		    	super.setPrimaryItem(container, position, object);
	        	// The page becoming primary is stored as current; the cast holds because every
	        	// page comes from createFragment.
	        	mCurItem = (HistoryFragment)object;
		      }
		    
		    public HistoryFragment getCurrentFragment() {
		      return mCurItem;
		  }
		  }
		  
	  /**
	   * On the second tab with cloud use and sign-in, a sync starts before the confirmation
	   * dialog, so it runs whatever the user answers.
	   */
	  public void onHistoryClear(View v) {
	    // Needs a primary page; before setPrimaryItem has run, getCurrentFragment returns null.
	    History history = ((HistoryFragment)mAdapter.getCurrentFragment()).getHistory();
	    
	    if (mViewPager.getCurrentItem() != 0 && ((PMTProjActivityBase)getActivity()).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(getContext())) {
	    	AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){
				
	    	    @Override
	    	    protected Void doInBackground(Void... params) {
	    	    		Synchronize.synchronize(getContext());
	    	    	return null;
	    	    }

	    	    protected void onPostExecute(Void param){
	    	    	updateView();
	    	        super.onPostExecute(param);
	    	    }
	     };
	     asyncTask.execute();
	    }
	    
	    // Once the user confirms, the primary page reloads with an empty filter.
	    history.clearWithAlert(getActivity(), new DialogInterface.OnClickListener() {
	      
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	    	  if (mAdapter.getCurrentFragment()!=null){
	        	   
	             mAdapter.getCurrentFragment().UpdateList("");
	           }

	      }
	    });
	  }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle action buttons
	    if (item.getItemId() == R.id.menu_clear) {
	      // The view argument is not read, so null is passed.
	      onHistoryClear(null);
	    } else {
	      super.onOptionsItemSelected(item);
	    }
	    // Returns true for every item, including those passed to the superclass.
	    return true;
	  }
	  
	  @Override
	  public void onPrepareOptionsMenu (Menu menu){
	      super.onPrepareOptionsMenu(menu);
	  }
	  
	  @Override
	  public void onResume() {
	     super.onResume();
	     // The second tab is refreshed immediately, then again once the background sync finishes.
	     updateView();
	     
	     if (((PMTProjActivityBase)getActivity()).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(getContext())) {
	    	 AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){
			
	    	    @Override
	    	    protected Void doInBackground(Void... params) {
	    	    		Synchronize.synchronize(getContext());
	    	    	return null;
	    	    }

	    	    protected void onPostExecute(Void param){
	    	    	updateView();
	    	        super.onPostExecute(param);
	    	    }
	     };
	     asyncTask.execute();
	    }
	     
	     invalidateOptionsMenu();
	     
	     // Records a screen view named after Tracker.Screen.History.
	     Tracker.eventShowScreen(getActivity(), Tracker.Screen.History.name());
	  }
}
