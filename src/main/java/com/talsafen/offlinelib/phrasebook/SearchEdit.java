/*
 * Connects the views of a search row to a handler. Attach must run with the row's layout before
 * anything works: it keeps the edit field and sets the listeners. The listeners read mHandler only
 * when they fire, so setOnSearchHandler may be called before or after Attach. The search button
 * and the keyboard action both go through search().
 */
package com.talsafen.offlinelib.phrasebook;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTUtils;

/**
 * The search row of the phrase-book screens (layout pb_search_phrase, included as
 * layoutSearchPhrase): the text goes to the handler when the search button or the keyboard's
 * search key is pressed; the clear button empties the field.
 */
public class SearchEdit {

    public interface ISearchHandler {
        void OnSearch(String text);

        void OnClear();
    }

    /**
     * Used only to hide the keyboard before a search is handed on.
     */
    private final Context mContext;
    private EditText mEdit;
    private ISearchHandler mHandler;

    public SearchEdit(Context context) {
        mContext = context;
    }

    /**
     * Finds the row's views inside layout; without them the search row does nothing.
     */
    public void Attach(View layout) {
        if (layout == null)
            return;
        mEdit = (EditText) layout.findViewById(R.id.editSearchPhrase);
        View btnSearch = layout.findViewById(R.id.btnSearchPhrase);
        View btnClear = layout.findViewById(R.id.btnClearSearchPhrase);
        // Without the edit field no listener is set, not even on the buttons; the clear listener
        // depends on mEdit being non-null.
        if (mEdit == null)
            return;

        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's search action or an Enter key press; returning true
                // consumes it, and an Enter release falls through as unhandled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    search();
                    return true;
                }
                return false;
            }
        });
        if (btnSearch != null) {
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search();
                }
            });
        }
        if (btnClear != null) {
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is emptied even when no handler is set; OnClear runs only when one
                    // is.
                    mEdit.setText("");
                    if (mHandler != null)
                        mHandler.OnClear();
                }
            });
        }
    }

    public void setOnSearchHandler(ISearchHandler handler) {
        mHandler = handler;
    }

    /**
     * Does nothing until Attach has found the field.
     */
    public void requestFocus() {
        if (mEdit != null)
            mEdit.requestFocus();
    }

    /**
     * An empty field searches nothing.
     */
    private void search() {
        // The text is trimmed, so "  tea " searches "tea" and a field holding only spaces is
        // ignored; the keyboard is hidden only when a search actually goes ahead.
        String text = mEdit.getText().toString().trim();
        if (text.length() == 0 || mHandler == null)
            return;
        PMTUtils.hideKeyboard(mContext, mEdit.getWindowToken());
        mHandler.OnSearch(text);
    }
}
