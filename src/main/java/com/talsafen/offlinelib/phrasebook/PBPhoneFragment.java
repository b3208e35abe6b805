/*
 * A phrase-book screen that shows one view at a time in viewPlaceHolder and, when
 * PMTUtils.isAPI11plus() is false, a search row and a phrase-book picker button above it.
 * initRootView chooses the starting view from the launch extras and then restores the view stack.
 * Every path that changes the view (showView, a handled back, a picked phrase book) calls
 * updateSearchEdit so the search row follows the current view. When isAPI11plus() is true,
 * searchEdit and phraseBookSelect stay null, so updateSearchEdit and the button refresh in
 * invalidateOptionsMenu do nothing.
 */
package com.talsafen.offlinelib.phrasebook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

public class PBPhoneFragment extends PBBaseFragment implements SearchEdit.ISearchHandler {
	private View layoutSearchPhrase;

	private SearchEdit searchEdit = null;
	private Button phraseBookSelect = null;

	/**
	 * Shows the search row only while the current view is the top-level section list or a search
	 * result. It returns at once when searchEdit was never created, which is the API 11+ branch of
	 * onInitUI.
	 */
	private void updateSearchEdit(){
		if( searchEdit == null )
			return;

		boolean isSearchVisible = (currentView instanceof TopLevelSectionsView) || (currentView instanceof SearchPhraseView);

		layoutSearchPhrase.setVisibility(isSearchVisible ? View.VISIBLE : View.GONE );
		if ( isSearchVisible ) {
			searchEdit.requestFocus();
			// Refreshing the menu also updates the picker button's title and visibility through
			// the override below.
			invalidateOptionsMenu();
		}
	}

	@Override
	public void OnClear() {

	}

	@Override
	public void OnSearch(String text) {
		onSearchPhrase(text);
	}

	@Override
	public boolean back() {
		// The search row is re-evaluated only when the base class actually moved back, because an
		// unhandled back leaves the current view as it was.
		boolean handled = super.back();
		if(handled){
			updateSearchEdit();
		}
		return handled;
	}

	@Override
	public void initRootView(Bundle savedInstanceState) {
		super.initRootView(savedInstanceState);

		// A null state, which onSelectPhrasebook also passes, chooses the first view afresh from
		// the launch extras.
		if ( savedInstanceState == null ) {
			Intent intent = getMyArguments(true);

			PhraseBookItem fastStartItem = null;
			int fastPhraseId = 0;
			Bundle extras = ( intent != null ? intent.getExtras() : null );
			if ( extras != null ) {
				fastPhraseId = extras.getInt("phraseId", 0);
				if (fastPhraseId != 0){
					// The id is looked up in the active book first; only if it is missing there is
					// the book for the "pmt_source"/"pmt_target" language pair opened and
					// searched.
					fastStartItem = getPhraseBook().getItem(fastPhraseId);
					if ( fastStartItem == null ) {
						final PhraseBook.Lang lang = PhraseBook.Lang.parseLang(extras.getString("pmt_source"), extras.getString("pmt_target"));
						fastStartItem = PhraseBookHelper.getPhraseBook(getContext(), lang).getItem(fastPhraseId);
					}
				}
			}
			// For example, extras with phraseId 42 open a PhraseView for item 42, while no extras
			// or a phraseId of 0 open TopLevelSectionsView.
			currentView = (fastPhraseId != 0)?
					new PhraseView(fastStartItem, null) :
					new TopLevelSectionsView();
		}

		viewPlaceHolder.addView(currentView.Create(this));
		restoreViewStack(savedInstanceState);
		updateSearchEdit();
	}

	@Override
	@SuppressLint("NewApi")
	public void invalidateOptionsMenu() {
		super.invalidateOptionsMenu();

		if ( phraseBookSelect != null ) {
			String title = getPhraseBookTitle();
			if (title != null) {
				phraseBookSelect.setText(title);
				// The picker is shown only when more than one phrase book is installed, and a null
				// title hides it regardless of that count.
				phraseBookSelect.setVisibility(PhraseBookHelper.getInstalledPhraseBook(getContext()).size() > 1 ? View.VISIBLE : View.GONE);
			} else {
				phraseBookSelect.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pb_phone, container, false);
	}

	@Override
	public void onInitUI(Bundle savedInstanceState) {
		layoutSearchPhrase = findViewById(R.id.layoutSearchPhrase);

		// On API 11+ the search row is hidden and neither the picker button nor searchEdit is
		// created.
		if (PMTUtils.isAPI11plus())
			layoutSearchPhrase.setVisibility( View.GONE );
		else {
			phraseBookSelect = (Button) findViewById(R.id.phraseBookSelect);
			phraseBookSelect.setVisibility(
					PhraseBookHelper.getInstalledPhraseBook(getContext()).size() > 1 ? View.VISIBLE : View.GONE);

			phraseBookSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSelectPhrasebook(v);
				}
			});

			String title = getPhraseBookTitle();
			// A null or empty title hides the button even when several books are installed.
			if (!TextUtils.isEmpty(title))
				phraseBookSelect.setText(title);
			else
				phraseBookSelect.setVisibility(View.GONE);

			layoutSearchPhrase.setVisibility( View.VISIBLE );

			searchEdit = new SearchEdit(getContext());
			searchEdit.Attach(layoutSearchPhrase);
			searchEdit.setOnSearchHandler(this);
		}
		super.onInitUI(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onSearchPhrase(String text) {
		// The base class handles the search first; only when it declines does this open a
		// SearchPhraseView for the text.
		if (super.onSearchPhrase(text))
			return true;

		SearchPhraseView searchPhraseView = new SearchPhraseView(text,false);
		showView(searchPhraseView);
		return true;
	}

	@Override
	public void onSelectPhrasebook(View view) {
		// After a language is picked, the book is switched and the root view is rebuilt with null
		// state, so the first view is re-chosen from the launch extras; the menu refresh then
		// shows the new book's title.
		PhraseBookHelper.selectPhraseBook(getContext(), new PhraseBookHelper.ISelectPhraseBookListener() {
			@Override
			public void onSelectPhraseBook(PhraseBook.Lang lang) {
				setPhraseBook(PhraseBookHelper.getPhraseBook(getContext(), lang));
				initRootView(null);
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	protected void showView(BaseView view) {
		super.showView(view);
		// Every view switch re-checks whether the search row should be visible.
		updateSearchEdit();
	}
}
