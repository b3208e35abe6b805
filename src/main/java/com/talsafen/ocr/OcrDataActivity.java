/*
 * Shows OCR language data in two tabs, built from the InstalledOcrLangs and NotInstalledOcrLangs
 * fragment classes, inside a TabHost whose content area is filled by TabManager. onCreate sets up
 * the toolbar and then calls fillList. fillList queues tab specs in an ordered map, hands them to
 * a new TabManager, and may start a background check for server data that reattaches the visible
 * fragment once the data arrives. TabManager keeps one TabInfo per tab tag and, on each tab
 * change, detaches the previous fragment and adds or reattaches the new one, creating it on first
 * display. An int intent extra under DEF_TAB picks the starting tab.
 */
package com.talsafen.ocr;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class OcrDataActivity extends GAActivity { 
	/**
	 * LinkedHashMap keeps insertion order, so tabs reach the TabManager in the order addTab was
	 * called, with the InstalledOcrLangs tab at index 0, the order DEF_TAB indices rely on.
	 */
	private Map<TabHost.TabSpec, Class< ? extends Fragment>> specs = new LinkedHashMap<TabHost.TabSpec, Class<? extends Fragment>>();
    private TabManager tabManager;
	private TabHost tabHost;
	/**
	 * Intent extra key for the int index of the tab to select on start; 0 is the first tab added
	 * in fillList.
	 */
	public static final String DEF_TAB= "DEF_TAB";
	
	 /**
	  * Must run after tabHost.setup(). The localized title is also the tab tag that TabManager
	  * keys its map by, so two tabs with equal titles would collide there.
	  */
	 private void addTab(Class<? extends Fragment> clss, int strTitle)
	 {
		TabHost.TabSpec tabSpec;
	    // From Honeycomb on a plain text indicator is used; older releases inflate a custom view
	    // that shows the title.
	    if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB) {
	      tabSpec = tabHost.newTabSpec(this.getString(strTitle)).setIndicator(this.getString(strTitle));
	    }
	    else
	    {
		    View tab = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.tab_indicator_view, null);
	        TextView tvTabTitle = (TextView) tab.findViewById(R.id.tvTabTitle);
		    tvTabTitle.setText(strTitle);
		    tabSpec =tabHost.newTabSpec(this.getString(strTitle)).setIndicator(tab);
	    }
	    specs.put(tabSpec, clss);
	 }

	 /**
	  * Must run after setContentView, because it looks up the TabHost; it assigns tabHost and
	  * tabManager, which onCreate and the worker callback then use.
	  */
	 private void fillList()
	 {
		 // Without cached server data, the check runs on a worker thread and the tabs are built
		 // at once. When the data is there, the tab shown is detached and attached again, so it
		 // builds its list from the data.
		 if (OcrContentManager.getServerOcrData() == null)
			{
				Thread addThread = new Thread(new Runnable() {
					public void run() {
						// Runs on the worker thread, so the UI is not blocked while
						// OcrContentManager checks for data.
						OcrContentManager.checkForNewOcrData(OcrDataActivity.this, null);
						runOnUiThread(new Runnable() {
							public void run() {
								// tabManager is already assigned here, because this posted
								// runnable can only run after onCreate returns on the UI thread.
								// The isStateSaved check avoids committing a transaction after
								// state is saved, which would throw.
								if (!getSupportFragmentManager().isStateSaved() && OcrContentManager.getServerOcrData() != null
										&& tabManager.mLastTab != null)
									getSupportFragmentManager().beginTransaction().detach(tabManager.mLastTab.fragment)
											.attach(tabManager.mLastTab.fragment).commit();
							}
						});
					}
				});
				addThread.start();
			}

	        
			tabHost = (TabHost)findViewById(android.R.id.tabhost);
			// setup() is required before adding tabs to a TabHost that was looked up by id.
			tabHost.setup();
			
		    this.addTab(InstalledOcrLangs.class, R.string.installed_title);
		    this.addTab(NotInstalledOcrLangs.class, R.string.all_title);
	
			// The constructor registers the manager as the tab-change listener, so adding the
			// first tab selects it and onTabChanged creates and shows that fragment.
			tabManager = new TabManager(this, tabHost, R.id.realtabcontent);
			for (Map.Entry<TabHost.TabSpec, Class<? extends Fragment>> entry : specs.entrySet())
				tabManager.addTab(entry.getKey(), entry.getValue(), null);
	 }
	 
	 
    /**
     * Built on first lookup: it maps each upper-case ISO 3166 alpha-3 country code to a Locale
     * that has only that country set.
     */
    private static Map<String, Locale> localeMap;

    
    private static void initCountryCodeMapping() {
        String[] countries = Locale.getISOCountries();
        localeMap = new HashMap<String, Locale>(countries.length);
        for (String country : countries) {
            Locale locale = new Locale("", country);
            // Example: country "DE" gives a Locale whose getISO3Country is "DEU", stored under the
            // key "DEU".
            localeMap.put(locale.getISO3Country().toUpperCase(), locale);
        }
    }

    /**
     * Case-insensitive, so "deu" finds the same Locale as "DEU". Unknown codes return null, and a
     * null code throws from toUpperCase.
     */
    Locale getLocaleFromISO3(String iso3Code){
        if (localeMap == null)
            initCountryCodeMapping();

        return localeMap.get(iso3Code.toUpperCase());
    }
	 
	 /**
	  * The order matters: the layout is set before fillList looks up the TabHost, and the DEF_TAB
	  * tab is selected only after fillList has added the tabs. Example: DEF_TAB = 1 selects the
	  * NotInstalledOcrLangs tab. TabHost ignores an index outside the tab range.
	  */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_ocr_data);
		 Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMain);
	   	 setSupportActionBar(toolbar);
	     getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
	     getSupportActionBar().setHomeButtonEnabled(true); 
	     setTitle(R.string.ocr_data_title);
	           
	 	 fillList();
	 	 if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(OcrDataActivity.DEF_TAB)) 
	 		 tabHost.setCurrentTab(getIntent().getExtras().getInt(OcrDataActivity.DEF_TAB, 0));
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	 	// Handle your other action bar items...
	         switch (item.getItemId()) {
	 	// The up arrow just finishes the activity, so the screen below it in the back stack is
	 	// shown.
	 	case android.R.id.home:
	 		{
	 			this.finish();
	 		}
	            return true;
	     default:
	         return super.onOptionsItemSelected(item);
	     }
	 }
	
	 @Override
	 public void onPrepareNavigateUpTaskStack(TaskStackBuilder builder) {
		 super.onPrepareNavigateUpTaskStack(builder);
	 }
	 

	
	 /**
	  * TabHost itself only shows empty views from DummyTabFactory, so this listener swaps the real
	  * fragments in the container on each tab change. Tabs are keyed by tag, and mLastTab tracks
	  * the one currently attached.
	  */
	 public static class TabManager implements TabHost.OnTabChangeListener
	 {
	 	private final FragmentActivity mActivity;
	 	private final TabHost mTabHost;
	 	private final int mContainerId;
	 	private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
	 	/**
	 	 * Package-private so the activity's background callback can detach and reattach the
	 	 * visible fragment.
	 	 */
	 	TabInfo mLastTab;

	 	/**
	 	 * fragment is null until the tab is first shown, unless addTab finds a restored fragment
	 	 * with the same tag.
	 	 */
	 	static final class TabInfo
	 	{
	 		private final String tag;
	 		private final Class<?> clss;
	 		private final Bundle args;
	 		private Fragment fragment;

	 		TabInfo(String _tag, Class<?> _class, Bundle _args)
	 		{
	 			tag = _tag;
	 			clss = _class;
	 			args = _args;
	 		}
	 	}

	 	/**
	 	 * Returns a zero-size placeholder, because the visible content goes into the container
	 	 * mContainerId rather than the TabHost's own frame.
	 	 */
	 	static class DummyTabFactory implements TabHost.TabContentFactory
	 	{
	 		private final Context mContext;

	 		public DummyTabFactory(Context context)
	 		{
	 			mContext = context;
	 		}

	 		@Override
	 		public View createTabContent(String tag)
	 		{
	 			View v = new View(mContext);
	 			v.setMinimumWidth(0);
	 			v.setMinimumHeight(0);
	 			return v;
	 		}
	 	}

	 	public TabManager(FragmentActivity activity, TabHost tabHost, int containerId)
	 	{
	 		mActivity = activity;
	 		mTabHost = tabHost;
	 		mContainerId = containerId;
	 		mTabHost.setOnTabChangedListener(this);
	 	}

	 	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) 
	 	{
	 		tabSpec.setContent(new DummyTabFactory(mActivity));
	 		String tag = tabSpec.getTag();

	 		TabInfo info = new TabInfo(tag, clss, args);

	 		// Check to see if we already have a fragment for this tab, probably
	 		// from a previously saved state.  If so, deactivate it, because our
	 		// initial state is that a tab isn't shown.
	 		info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
	 		if (info.fragment != null && !info.fragment.isDetached()) 
	 		{
	 			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
	 			ft.detach(info.fragment);
	 			ft.commit();
	 		}

	 		// A second tab with the same tag replaces the earlier entry.
	 		mTabs.put(tag, info);
	 		mTabHost.addTab(tabSpec);
	 	}

	 	/**
	 	 * Only forgets tab state: attached fragments stay attached and the TabHost keeps its tabs.
	 	 */
	 	public void clear()
	 	{
	 		mTabs.clear();
	 		mLastTab = null;
	 	}

	 	@Override
	 	public void onTabChanged(String tabId) 
	 	{
	 		// An unknown tag gives null, which detaches the previous fragment and shows nothing.
	 		TabInfo newTab = mTabs.get(tabId);
	 		// Reselecting the current tab does nothing.
	 		if (mLastTab != newTab) 
	 		{
	 			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
	 			if (mLastTab != null) 
	 			{
	 				if (mLastTab.fragment != null) 
	 				{
	 					ft.detach(mLastTab.fragment);
	 				}
	 			}

	 			if (newTab != null) 
	 			{
	 				if (newTab.fragment == null) 
	 				{
	 					// On first display the fragment is created from its class name with the
	 					// stored arguments and added under the tab tag, which lets addTab find it
	 					// again after a restore.
	 					newTab.fragment = Fragment.instantiate(mActivity, newTab.clss.getName(), newTab.args);
	 					ft.add(mContainerId, newTab.fragment, newTab.tag);
	 				}
	 				else
	 				{
	 					ft.attach(newTab.fragment);
	 				}
	 			}

	 			mLastTab = newTab;
	 			ft.commit();
	 			// Runs the transaction now, so the fragment's views exist before the tab change
	 			// returns.
	 			mActivity.getSupportFragmentManager().executePendingTransactions();
	 		}
	 	}
	 }
}
