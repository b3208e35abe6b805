/*
 * A section list for a page inside a PBPagedFragment. It has no options menu, caption or search
 * menu of its own. It takes its filter text, fragment manager and phrasebook manager from that
 * pager, which must be set before any of these run.
 */
package com.talsafen.offlinelib.phrasebook;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talsafen.promtservicelib.PhraseBookSection;

public class PBTabSectionFragment extends PBSectionFragment
{
	PBPagedFragment mPagedParent;
	
	static public PBTabSectionFragment newInstance(PhraseBookSection mSect, PBPagedFragment pager, IPhrasebookManager man, IPhraseBookSelectListener listener)
	{
		PBTabSectionFragment inst = new PBTabSectionFragment();

		inst.setPBSection(mSect);
		inst.setPagedParent(pager);
		inst.setSelectListener(listener);
		inst.setPBManager(man);
		
		return inst;
	}
	
	@Override
	protected Boolean isNeedOptionsMenu()
	{
		return false;
	}

	@Override
	protected  boolean isNeedCaption() 
	{
		return false;
	}
	
	@Override
	protected void AppendSearchMenu(Menu menu, MenuInflater inflater)
	{
	}

	private void setPagedParent(PBPagedFragment pager)
	{
		mPagedParent = pager;
	}

	@Override
	protected void FillList()
	{
		// Using the pager's current filter keeps a newly shown page in step with the shared search
		// text.
		FillList(mPagedParent.getSearchFilterText());
	}
	
	@Override
	protected Fragment getCurrentFragment()
	{
		FragmentManager fm = mPagedParent.getPBFragmentManager();
		fm.beginTransaction();
		
		// Finds the pager itself, so opening a phrase hides the whole pager.
		return fm.findFragmentByTag(PBPagedFragment.class.getSimpleName());
	}

	@Override
	protected IPhrasebookManager getPBManager()
	{
		return mPagedParent.getPBManager();
	}
}
