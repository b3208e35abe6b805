/*
 * Two-pane tablet phrasebook that acts as its own manager and search handler. A PBRootFragment
 * sits in layoutSectionList outside the back stack, while phrases and search results go into
 * layoutSection on the back stack. updateRoot clears that stack and installs a fresh root on each
 * phrasebook change. onBackPressed pops the stack by hand and returns false when nothing is left
 * for it to undo.
 */
package com.talsafen.offlinelib.phrasebook;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

import java.util.List;

public class PBTabletFragment2 extends PBFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.pb_tablet2, container, false);
		return rootView;
	}

	private boolean isPortrait()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public IPhrasebookManager getPBManager()
	{
		return this;
	}

	/**
	 * Does nothing when the current layout has no txtPhraseCaption view.
	 */
	private void updateCaption(String caption)
	{
		TextView txtPhraseCaption = (TextView) findViewById(R.id.txtPhraseCaption);
		if (txtPhraseCaption != null)
		{
			txtPhraseCaption.setText(caption);
		}
	}

	public SearchEdit.ISearchHandler	getSearchHandler()
	{
		return this;
	}

	@Override
	protected void onChangePhraseBook(String oldPhraseBook)
	{
		getActivePhraseBook();

		super.onChangePhraseBook(oldPhraseBook);

		updateRoot();
	}

	@Override
	protected ToolbarSpinnerAdapter CreatePBSpinnerAdapter()
	{
		return new ToolbarSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
	}

	@Override
	public int getPlaceholderId()
	{
		return R.id.layoutSection;
	}

	public void OnSearch(String filter)
	{
		// Search results replace the right pane and go on the back stack under their class name,
		// so Back returns to what was shown before.
		java.util.ArrayList<PhraseBookItem> list = getActivePhraseBook().findItems(filter);
		PBSearchResultFragment frag = PBSearchResultFragment.newInstance(this, list);

		updateCaption("");

		String fragName = frag.getClass().getSimpleName();

		final FragmentManager fm = getPBFragmentManager();
		if (fm == null)
			return;

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(getPlaceholderId(), frag, fragName);
		ft.show(frag);
		ft.addToBackStack(fragName);
		ft.commit();
	}

	protected void updateRoot()
	{
		final FragmentManager fm = getPBFragmentManager();
		if (fm == null)
			return;

		FragmentTransaction ft = fm.beginTransaction();

		// popBackStack is asynchronous, so the count stays fixed during the loop and each recorded
		// entry is popped by name.
		for(int i=0; i<fm.getBackStackEntryCount(); i++)
		{
			FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
			Fragment f = fm.findFragmentByTag(entry.getName());
			if (f != null)
				ft.remove(f);
			fm.popBackStack(entry.getName(), 0);
		}

		final PhraseBookItem curPhrase = getCurPhrase();
		// With a current phrase the root counts as excluded, so emptying the stack makes
		// onBackPressed return false instead of restoring the root.
		this.mExcludeBackRoot = curPhrase != null ? true : false;

		PBRootFragment frag = (PBRootFragment)PBRootFragment.newInstance(this, this, curPhrase);
		// Choosing a section in the root shows its name in the right pane's caption.
		frag.setOnSelSectionListener(new IPhraseBookSelectListener() {
			@Override
			public void onSelectSection(PhraseBookSection section) {
				updateCaption(section.getName());
			}
			@Override
			public void onSelectItem(PhraseBookItem phraseItem) {
			}
		});
		String fragName = PBRootFragment.class.getSimpleName();

		ft.replace(R.id.layoutSectionList, frag, fragName);
		ft.show(frag);
		ft.commit();
	}

	@Override
	public void updateActionBar(boolean isShowCustom)
	{
		super.updateActionBar(isShowCustom);
	}

	@Override
	public Boolean onBackPressed()
	{
		FragmentManager fm = getPBFragmentManager();
		if (fm.getBackStackEntryCount() == 0)
			return false;

		// Entries here are named with their fragment's tag; when PBRootFragment is on top, the
		// back step is left to the caller.
		String s = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1).getName();
		if (s.compareTo("PBRootFragment") == 0)
			return false;

		Fragment f = fm.findFragmentByTag(s);
		if (f != null)
		{
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(f);
			// Flag 1 is POP_BACK_STACK_INCLUSIVE, which pops the named entry itself. Example: with
			// a phrase over a search result, the phrase goes and the search result is shown again.
			fm.popBackStackImmediate(s, 1);

			if (fm.getBackStackEntryCount() > 0)
				f = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1).getName());
			else
				f = null;

			if (f!= null)
				ft.show(f);
			else if (fm.getBackStackEntryCount() == 0 && !mExcludeBackRoot)
			{
				f = fm.findFragmentByTag("PBRootFragment");
				if (f == null)
					StartFragment(PBRootFragment.newInstance(this, this, getCurPhrase()), "PBRootFragment", true);
				else
					ft.show(f);
			}
			else
				if (fm.getBackStackEntryCount() == 0 && mExcludeBackRoot)
					return false;

			ft.commit();
		}

		return true;
	}
}
