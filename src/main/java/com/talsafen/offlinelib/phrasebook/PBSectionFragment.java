/*
 * Shows one phrasebook section's phrases in a ListView and lets the user filter and open them.
 * Once newInstance has set the section, manager and listener, onViewCreated binds a
 * SectionContentAdapter to arrItems. FillList then rebuilds that shared list from the section,
 * storing each item's index under the Id key. A tapped row goes to the select listener if one is
 * set; otherwise showPhrase pushes a PBPhraseFragment onto the back stack through the manager's
 * FragmentManager. Subclasses change the menu, caption, filter source and manager lookup through
 * the protected hooks.
 */
package com.talsafen.offlinelib.phrasebook;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PBSectionFragment extends Fragment implements IPBUpdateTitle
{
	private ListView lvSection;
	/**
	 * Row maps that the adapter uses as its data; FillList clears and refills this same list in
	 * place, so notifyDataSetChanged is enough to refresh the ListView. It is null until
	 * onViewCreated, which FillList treats as not ready.
	 */
	private ArrayList<HashMap<String, Object>> arrItems;
	SectionContentAdapter adapter;
	private PhraseBookSection mSect;

	IPhraseBookSelectListener mSelectListener;
	IPhrasebookManager mMan;
	SearchView mSearchView;

	static final String ARGUMENT_SECTION_ID = "PBSectionFragment_id";

	public PBSectionFragment()
	{
	}
	
	/**
	 * Binds each arrItems map to pb_lv_item; the count comes straight from the outer arrItems, so
	 * filtering changes the row count without a new adapter.
	 */
	private class SectionContentAdapter extends SimpleAdapter 
	{
	    public static final String KEY_PHRASE = "Phrase";
	    public static final String KEY_TRANSLATION = "Translation";
	    public static final String KEY_TRANSCRIPTION = "Transcription";
	    public static final String KEY_ID = "Id";

	    public SectionContentAdapter(Context context, List<? extends Map<String, ?>> data,
	            int resource, String[] from, int[] to) 
	    {
	        super(context, data, resource, from, to);
	    }

	    public Object getItem(int position) 
	    {
	        return null;
	    }

	    public int getCount() 
	    {
	        return arrItems.size();
	    }

	    public long getItemId(int position) 
	    {
	        return position;
	    }

	    private String getPhrase(int position) 
	    {
	        return (String) (arrItems.get(position).get(KEY_PHRASE));
	    }

	    private String getTranslation(int position) 
	    {
	        return (String) (arrItems.get(position).get(KEY_TRANSLATION));
	    }

	    private String getTranscription(int position) 
	    {
	        return (String) (arrItems.get(position).get(KEY_TRANSCRIPTION));
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	// Positions below the section's subsection count keep only the SimpleAdapter binding;
	    	// every other row has its three text fields set again from its map.
	    	boolean bSection = (position < mSect.getSubSectionCount());
	    	
	        View v  = super.getView(position, convertView, parent);

	        if (!bSection)
	        {
		        ((TextView) v.findViewById(R.id.source)).setText(getPhrase(position));
		        ((TextView) v.findViewById(R.id.translation)).setText(getTranslation(position));
		        ((TextView) v.findViewById(R.id.transcription)).setText(getTranscription(position));
	        }
	        	
	        return v;
	    }
	}

	public void onCreate(Bundle savedInstanceState)
	{
		// Must be before onCreateView
		setHasOptionsMenu(isNeedOptionsMenu());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.pb_section2, container, false);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		IPhrasebookManager man = getPBManager();
		// Only the Up button with a manager present is handled here, as a back step through the
		// manager; everything else falls to the default.
		if (man == null || item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);

		man.onBackPressed();
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		lvSection = (ListView)view.findViewById(R.id.listViewSection);

		arrItems = new ArrayList<HashMap<String, Object>>();
		
		adapter = new SectionContentAdapter( 
				getActivity(),
				arrItems, 
				R.layout.pb_lv_item, 
				new String[] 
				{ 
					SectionContentAdapter.KEY_PHRASE, 
					SectionContentAdapter.KEY_TRANSLATION, 
					SectionContentAdapter.KEY_TRANSCRIPTION }, 
				new int[] { R.id.source, R.id.translation, R.id.transcription } );

		// The caption layout is optional; when present it is shown only where isNeedCaption says
		// so, which here means tablets.
		View viewCaption = view.findViewById(R.id.layoutCaption);
		if (viewCaption != null) {
			viewCaption.setVisibility(isNeedCaption()? View.VISIBLE : View.GONE);
		}

		lvSection.setAdapter(adapter);
		
		lvSection.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) 
			{
				
				// Row position stops matching the item index once a filter hides rows, so the Id
				// stored by FillList is used: with items 2 and 5 kept, row 1 opens item 5.
				onClickPhrase(mSect, mSect.getItem((Integer) (arrItems.get(position).get("Id"))));
			}
		});

		FillList();
	}
	
	private void onClickPhrase(PhraseBookSection sect, PhraseBookItem phraseBookItem)
	{
		if (mSelectListener != null)
		{
			mSelectListener.onSelectItem(phraseBookItem);
		}
		else 
		{
			// getPBManager, not mMan: subclasses take the manager from elsewhere. The current
			// fragment is hidden in the phrase's own transaction, so Back shows it again.
			Fragment curFrag = getCurrentFragment();

			String pageCaption = sect.getName();

			// For a section directly under the root the caption is blanked: a single space on
			// tablets, empty on phones.
			if (sect.getParent().getId() == 0)
			{
				if (PMTUtils.isTablet(getActivity()))
					pageCaption = " ";
				else
					pageCaption = "";
			}

			showPhrase(getActivity(), phraseBookItem, pageCaption, getPBManager(), curFrag);
		}
	}
	
	/**
	 * Finds the fragment tagged with this class's simple name in the manager's FragmentManager, so
	 * mMan must be set; a null result only means showPhrase hides nothing.
	 */
	protected Fragment getCurrentFragment()
	{
        FragmentManager fm = mMan.getPBFragmentManager();
		
		// Create a new transaction
		fm.beginTransaction();

		// Find the fragment
		return fm.findFragmentByTag(PBSectionFragment.class.getSimpleName());
	}
	
	static public void showPhrase(Activity activity, PhraseBookItem phraseItem, String pageCaption, IPhrasebookManager man)
	{
		showPhrase(activity, phraseItem, pageCaption, man, null);
	}

	/**
	 * Tablets add the phrase over the hidden list, so both stay in the manager, while phones
	 * replace the placeholder content. Either way the change goes on the back stack under the
	 * phrase fragment's tag, so Back undoes it. On tablets a null or empty caption becomes a
	 * single space.
	 */
	static public void showPhrase(Activity activity, PhraseBookItem phraseItem, String pageCaption, IPhrasebookManager man, Fragment hideFrag)
	{
		PBPhraseFragment fragPhrase = PBPhraseFragment.newInstance(man, phraseItem);
		fragPhrase.setCaption(PMTUtils.isTablet(activity) && (pageCaption == null || pageCaption.isEmpty()) ? " " : pageCaption);

		// Create a new transaction
       FragmentManager fm = man.getPBFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (hideFrag != null)
			ft.hide(hideFrag);
		
		if (PMTUtils.isTablet(activity))
		{
			ft.add(man.getPlaceholderId(), fragPhrase, PBPhraseFragment.class.getSimpleName());
			ft.addToBackStack(PBPhraseFragment.class.getSimpleName());
			ft.commit();
		}
		else
		{
			ft.replace(man.getPlaceholderId(), fragPhrase, PBPhraseFragment.class.getSimpleName());
			ft.addToBackStack(PBPhraseFragment.class.getSimpleName());
			ft.commit();
		}
	}
	
	/**
	 * Each keystroke and each submit re-filter the list; returning false leaves SearchView's own
	 * default handling in place.
	 */
	protected void AppendSearchMenu(Menu menu, MenuInflater inflater)
	{
        inflater.inflate(R.menu.history_menu, menu);
	    
	    SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
	    MenuItem searchItem = menu.findItem(R.id.action_search);
	    mSearchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchItem);
	    mSearchView.setOnSearchClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
			}
		});
	    
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                FillList(query);
                
            	return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) 
            {
            	FillList(newText);
                
            	return false;
            }
        });
	}

	/**
	 * Keeps an item when a whole word of the lowercased phrase or translation equals the filter,
	 * or when the phrase starts with it. Example: the filter mor misses the word morning but keeps
	 * "Morning, please" by prefix. Any exception, such as from a null phrase, keeps the item.
	 */
	private Boolean isCheckPBItem(PhraseBookItem item, String strFilter, Pattern uiTemplate)
	{
		try
		{
			Boolean b = uiTemplate.matcher(item.getPhrase().toLowerCase()).find()
					|| uiTemplate.matcher(item.getTranslation().toLowerCase()).find();
			if (!b)
				b = item.getPhrase().toLowerCase().indexOf(strFilter.toLowerCase()) == 0;
			return b;
		}
		catch(Exception ex)
		{
			return true;
		}
	}

	/**
	 * strFilter must not be null; an empty string skips filtering and lists every item. Exceptions
	 * from the adapter notification are ignored.
	 */
	protected void FillList(String strFilter)
	{
		if (arrItems == null)
			return;
		
		// Pattern.quote makes characters such as . or ? in the user's input literal, and
		// lowercasing here matches the lowercased text in isCheckPBItem.
		Pattern uiTemplate = strFilter.isEmpty() ? null : Pattern.compile(String.format(".*\\b%s\\b.*", Pattern.quote(strFilter.toLowerCase())));
		
		arrItems.clear();

		for(int i=0; i<mSect.getItemCount(); i++)
		{
			PhraseBookItem phraseBookItem = mSect.getItem(i); 

			if (uiTemplate == null || isCheckPBItem(phraseBookItem, strFilter, uiTemplate))
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put(SectionContentAdapter.KEY_PHRASE, phraseBookItem.getPhrase());
				map.put(SectionContentAdapter.KEY_TRANSLATION, phraseBookItem.getTranslation());
				map.put(SectionContentAdapter.KEY_TRANSCRIPTION, phraseBookItem.getTranscription());
				map.put(SectionContentAdapter.KEY_ID, i);
				arrItems.add(map);
			}
		}
		
		try
		{
			adapter.notifyDataSetChanged();
		}
		catch(Exception ex)
		{
			;
		}
	}

	protected void FillList()
	{
		FillList("");
	}
	
	public void UpdateList(String strFind)
	{
		FillList(strFind);
	}
	
	protected Boolean isNeedOptionsMenu()
	{
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
	}

	protected void onPBBackPressed()
	{
	}
	
	protected IPhrasebookManager getPBManager()
	{
		return mMan;
	}
	
	protected void setPBManager(IPhrasebookManager man)
	{
		mMan = man;
	}
	
	protected void setSelectListener(IPhraseBookSelectListener listener)
	{
		mSelectListener = listener;
	}

	public void setPBSection(PhraseBookSection sect)
	{
		mSect = sect;
	}
	
	/**
	 * The section, manager and listener go into fields, not into the arguments Bundle; the section
	 * must be set before the view is created because FillList reads it.
	 */
	public static Fragment newInstance(PhraseBookSection mSect, IPhrasebookManager man, IPhraseBookSelectListener listener)
	{
		PBSectionFragment inst = new PBSectionFragment();
		
		inst.setPBSection(mSect);
		inst.setPBManager(man);
		inst.setSelectListener(listener);
		
		return inst;
	}
	
	/**
	 * Refills with the default filter whenever the fragment becomes the visible page; before
	 * onViewCreated arrItems is null and this does nothing.
	 */
	@Override
	public void setUserVisibleHint(boolean menuVisible) 
	{
		super.setUserVisibleHint(menuVisible);
		
		if (menuVisible) 
		{
			FillList();

		}
	}
	
	@Override
	public void UpdateTitle() 
	{
		getActivity().setTitle(mSect.getName());
	}

	protected boolean isNeedCaption() 
	{
		return PMTUtils.isTablet(getActivity()) ? true : false;
	}
}
