/*
 * Lists the phrases of the owner's book that match a text, with a no-records view when nothing
 * matches. Besides the caption flag, mText is the only state kept; onSave and onRestore carry
 * both, and fill recomputes mResults from mText. The adapter reads mResults on each call, so fill
 * refreshes the list by replacing the list and notifying the adapter. Search may be called before
 * or after the view exists.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;

import java.util.ArrayList;

/**
 * The phrases of the owner's book found for a text (PhraseBook.findItems); a tap opens the phrase.
 * With showCaption the list is headed by the "search result" caption.
 */
public class SearchPhraseView extends BaseView {

    private static final String KEY_TEXT = "text";
    private static final String KEY_CAPTION = "caption";

    private String mText;
    private boolean mShowCaption;
    /**
     * Starts empty so the adapter works before the first fill; fill replaces the list rather than
     * editing it.
     */
    private ArrayList<PhraseBookItem> mResults = new ArrayList<PhraseBookItem>();
    private BaseAdapter mAdapter;
    private View mNoRecords;

    SearchPhraseView() {
    }

    public SearchPhraseView(String text, boolean showCaption) {
        mText = text;
        mShowCaption = showCaption;
    }

    /**
     * Searches again for text; a page that is shown is refilled.
     */
    public void Search(String text) {
        mText = text;
        // A null mOwner means no view yet, and fill needs mNoRecords and mAdapter from
        // onCreateView; the new text is used by the fill that onCreateView runs.
        if (mOwner != null)
            fill();
    }

    private void fill() {
        PhraseBook book = mOwner.getPhraseBook();
        // A missing book or text gives an empty list, which shows the no-records view.
        mResults = (book != null && mText != null) ? book.findItems(mText) : new ArrayList<PhraseBookItem>();
        mNoRecords.setVisibility(mResults.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected View onCreateView(final LayoutInflater inflater, final PBBaseFragment owner) {
        View v = inflater.inflate(R.layout.pb_section2, null);
        v.setLayoutParams(matchParent());
        v.findViewById(R.id.layoutCaption).setVisibility(mShowCaption ? View.VISIBLE : View.GONE);
        ((TextView) v.findViewById(R.id.caption)).setText(R.string.search_result);
        mNoRecords = v.findViewById(R.id.noRecords);

        ListView list = (ListView) v.findViewById(R.id.listViewSection);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mResults.size();
            }

            @Override
            public Object getItem(int position) {
                return mResults.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycles convertView when given; every row uses the same layout, filled by
                // bindPhraseRow.
                View row = convertView != null ? convertView : inflater.inflate(R.layout.pb_lv_item, parent, false);
                bindPhraseRow(row, mResults.get(position));
                return row;
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passing no section means the opened phrase shows no caption.
                owner.showView(new PhraseView(mResults.get(position), null));
            }
        });
        // Runs last, once the adapter and the no-records view exist.
        fill();
        return v;
    }

    @Override
    protected void onSave(Bundle state) {
        // Results are not saved; the next onCreateView searches again from mText.
        state.putString(KEY_TEXT, mText);
        state.putBoolean(KEY_CAPTION, mShowCaption);
    }

    @Override
    protected void onRestore(Bundle state) {
        mText = state.getString(KEY_TEXT);
        mShowCaption = state.getBoolean(KEY_CAPTION);
    }
}
