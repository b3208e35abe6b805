/*
 * Tablet phrasebook screen with a left column of top-level sections and a placeholder that holds a
 * stack of views. initRootView builds both, restoring them from saved state or choosing a start
 * view from the launch intent. onClickSection, onSearchPhrase and onSelectPhrasebook then change
 * the stack, and onSaveInstanceState stores the top-level column for the next initRootView.
 */
package com.talsafen.offlinelib.phrasebook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

public class PBTabletFragment extends PBBaseFragment 
{
	TopLevelSectionsView topLevelSections;
	ViewGroup layoutLeft;
	
	@Override
	public void initRootView(Bundle savedInstanceState)
	{
		super.initRootView(savedInstanceState);

		// Removes the previous column first, so a repeated initRootView, as after a phrasebook
		// change, does not add it twice.
		if (topLevelSections != null && topLevelSections.getView() != null)
			layoutLeft.removeView(topLevelSections.getView());

		// restore views
		if (savedInstanceState != null)
		{
			topLevelSections = (TopLevelSectionsView) BaseView.restoreView(savedInstanceState.getBundle("topLevelSections"));
		}
		else
		{
			topLevelSections = new TopLevelSectionsView();
			topLevelSections.select(0);
		}
		
		layoutLeft.addView(topLevelSections.Create(PBTabletFragment.this));

		// On a fresh start, a phraseId extra (0 when absent) is looked up first in the current
		// phrasebook, then in the one named by pmt_source and pmt_target. If both lookups fail or
		// there is no id, the first subsection of the root is shown. With saved state, currentView
		// is left as it stands.
		if (savedInstanceState == null)
		{
			Intent i = getMyArguments(true);
			Bundle extras = i != null ? i.getExtras() : null;

			if (extras != null) 
			{
				int phraseId = extras.getInt("phraseId");
				
				if (phraseId != 0)
				{
					PhraseBookItem item = getPhraseBook().getItem(phraseId);  
					
					if (item != null)
						currentView = new PhraseView(item, null);
					else
					{
						PhraseBook.Lang lang = PhraseBook.Lang.parseLang(extras.getString("pmt_source"),
								extras.getString("pmt_target"));
						PhraseBook pb = PhraseBookHelper.getPhraseBook(getContext(), lang);
						item = pb != null ? pb.getItem(phraseId) : null;
					
						if (item != null)
							currentView = new PhraseView(item, null);
						else
							currentView = new SectionView(getPhraseBook().getRootSection().getSubSection(0));
					}
				}
				else 
					currentView = new SectionView(getPhraseBook().getRootSection().getSubSection(0));	
			}
			else
				currentView = new SectionView(getPhraseBook().getRootSection().getSubSection(0));
		}

		viewPlaceHolder.addView(currentView.Create(PBTabletFragment.this));

		restoreViewStack(savedInstanceState);
	}

	@Override
	public void onClickSection(PhraseBookSection section)
	{
		super.onClickSection(section);
		
		// from root
		if (section.isTopLevel())
		{
			for(int i=0; i<views.size(); i++)
			{
				viewPlaceHolder.removeView(views.get(i).getView());
			}
			
			views.clear();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.pb_tablet, container, false);
		return rootView;
	}

	@Override
	public void onInitUI(Bundle savedInstanceState)
	{
		// initRootView dereferences layoutLeft, so it is assigned before the base setup runs.
		layoutLeft = (ViewGroup) this.findViewById(R.id.layoutLeft);
		
		super.onInitUI(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBundle("topLevelSections", BaseView.saveView(topLevelSections));
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onSearchPhrase(String strSearch)
	{
		if (super.onSearchPhrase(strSearch))
			return true;
		
		// find search view
		for(int i=0; i<views.size(); i++)
		{
			if (views.get(i) instanceof SearchPhraseView)
			{
				((SearchPhraseView)views.get(i)).Search(strSearch);
				
				views.setSize(i + 1);
				back();
				
				return true;
			}
		}
		
		showView(new SearchPhraseView(strSearch, true));

		return true;
	}

	@Override
	public void onSelectPhrasebook(View v) 
	{
		PhraseBookHelper.selectPhraseBook(getContext(), new PhraseBookHelper.ISelectPhraseBookListener()
		{
			@Override
			public void onSelectPhraseBook(PhraseBook.Lang lang) 
			{
				PhraseBook pb = PhraseBookHelper.getPhraseBook(getContext(), lang);
				if (pb != null)
				{
					setPhraseBook(pb);
					// Passing null state rebuilds both columns from scratch for the new
					// phrasebook.
					initRootView(null);

					invalidateOptionsMenu();
				}
			}});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// Static flag shared with TranslatorFragment, cleared each time this screen starts.
		TranslatorFragment.enableClipboardCopy = false;
	}

	@SuppressLint("NewApi")
	@Override
	public void setupSearchView() 
	{
		super.setupSearchView();

		mSearchView.setIconifiedByDefault(false);
	}
}
