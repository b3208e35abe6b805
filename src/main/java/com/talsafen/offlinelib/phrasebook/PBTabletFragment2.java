package com.talsafen.offlinelib.phrasebook;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.t;

import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.ToolbarSpinnerAdapter;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

import java.util.List;

/**
 * Acts as its own phrasebook manager and search handler. Sections go in layoutSectionList and
 * content in layoutSection.
 */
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
		return new ToolbarSpinnerAdapter(getLifecycleActivity(), android.R.layout.simple_spinner_item);
	}

	@Override
	public int getPlaceholderId()
	{
		return R.id.layoutSection;
	}

	public void OnSearch(String filter)
	{
		// The results belong to no section, so the caption is cleared. They replace the
		// placeholder content under their class's simple name.
		List<PhraseBookItem> list = getActivePhraseBook().findItems(filter);
		PBSearchResultFragment frag = PBSearchResultFragment.newInstance(this, list);

		updateCaption("");

		String fragName = frag.getClass().getSimpleName();

		final FragmentManager fm = getPBFragmentManager();
		if (fm == null)
			return;

		t ft = fm.b();
		ft.b(getPlaceholderId(), frag, fragName);
		ft.e(frag);
		ft.a(fragName);
		ft.a();
	}

	protected void updateRoot()
	{
		final FragmentManager fm = getPBFragmentManager();
		if (fm == null)
			return;

		t ft = fm.b();

		for(int i=0; i<fm.q(); i++)
		{
			FragmentManager.k entry = fm.b(i);
			Fragment f = fm.c(entry.getName());
			if (f != null)
				ft.d(f);
			fm.a(entry.getName(), 0);
		}

		final PhraseBookItem curPhrase = getCurPhrase();
		// With a current phrase, onBackPressed returns false at the bottom of the stack instead of
		// bringing back the root fragment.
		this.mExcludeBackRoot = curPhrase != null ? true : false;

		PBRootFragment frag = (PBRootFragment)PBRootFragment.newInstance(this, this, curPhrase);
		// Choosing a section shows its name as the caption; item selection does nothing here.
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

		ft.b(R.id.layoutSectionList, frag, fragName);
		ft.e(frag);
		ft.a();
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
		// false leaves back handling to the caller.
		if (fm.q() == 0)
			return false;

		String s = fm.b(fm.q()-1).getName();
		// The literal must equal PBRootFragment's simple name, which updateRoot uses as the name.
		// Renaming the class breaks this check.
		if (s.compareTo("PBRootFragment") == 0)
			return false;

		Fragment f = fm.c(s);
		if (f != null)
		{
			t ft = fm.b();
			ft.d(f);
			fm.b(s, 1);

			if (fm.q() > 0)
				f = fm.c(fm.b(fm.q()-1).getName());
			else
				f = null;

			// When entries remain, the new top one is used. Otherwise the root fragment is reused
			// or started again, unless a current phrase excludes it.
			if (f!= null)
				ft.e(f);
			else if (fm.q() == 0 && !mExcludeBackRoot)
			{
				f = fm.c("PBRootFragment");
				if (f == null)
					StartFragment(PBRootFragment.newInstance(this, this, getCurPhrase()), "PBRootFragment", true);
				else
					ft.e(f);
			}
			else
				if (fm.q() == 0 && mExcludeBackRoot)
					return false;

			ft.a();
		}

		// Also true when no fragment carries the top name.
		return true;
	}
}
