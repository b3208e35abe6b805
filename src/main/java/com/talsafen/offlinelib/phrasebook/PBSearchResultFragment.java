/*
 * Lists phrase-book search results and opens a PBPhraseFragment for the tapped result. The results
 * list comes in through newInstance and is kept by reference. The adapter reads each row's text
 * straight from it, while arrItems mirrors the same values as maps for the SimpleAdapter base
 * class. Tapping swaps this fragment for the phrase view on the back stack, so Back restores the
 * results.
 */
package com.talsafen.offlinelib.phrasebook;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PBSearchResultFragment extends PBBaseFragment2 {
    /**
     * Created in onViewCreated; FillList notifies it after rebuilding arrItems.
     */
    SearchContentAdapter adapter;

    ArrayList<PhraseBookItem> mResults;
    private ArrayList<HashMap<String, Object>> arrItems;
    private ListView lvSection;

    /**
     * Builds one map per result holding the phrase, translation and transcription under the
     * adapter's keys, in the same order as mResults. It must run after onViewCreated creates
     * arrItems and the adapter, and any exception from the notification is ignored.
     */
    private void FillList() {
        arrItems.clear();
        for (int i = 0; i < mResults.size(); i++) {
            PhraseBookItem phrase = mResults.get(i);
            HashMap<String, Object> hm;
            hm = new HashMap<String, Object>();
            hm.put(SearchContentAdapter.KEY_PHRASE, phrase.getPhrase());
            hm.put(SearchContentAdapter.KEY_TRANSLATION, phrase.getTranslation());
            hm.put(SearchContentAdapter.KEY_TRANSCRIPTION, phrase.getTranscription());
            arrItems.add(hm);
        }
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception arge) {
        }
    }

    /**
     * results must be non-null, because onViewCreated reads its size and the adapter indexes it.
     */
    public static PBSearchResultFragment newInstance(IPhrasebookManager manager,
                                                     ArrayList<PhraseBookItem> results) {
        PBSearchResultFragment fragment = new PBSearchResultFragment();
        fragment.setPBManager(manager);
        fragment.setResults(results);
        return fragment;
    }

    private void setResults(ArrayList<PhraseBookItem> results) {
        mResults = results;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registers for the options menu, although onCreateOptionsMenu adds no items.
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.pb_section2, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        lvSection = (ListView) view.findViewById(R.id.listViewSection);
        arrItems = new ArrayList<HashMap<String, Object>>();

        adapter = new SearchContentAdapter(getActivity(), arrItems, R.layout.pb_lv_item,
                new String[]{SearchContentAdapter.KEY_PHRASE, SearchContentAdapter.KEY_TRANSLATION, SearchContentAdapter.KEY_TRANSCRIPTION}
                , new int[]{R.id.source, R.id.translation, R.id.transcription});
        lvSection.setAdapter(adapter);

        lvSection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mResults directly, since row i is built from
                // mResults.get(i).
                onClickPhrase((PhraseBookItem) mResults.get(position));
            }


        });
        // The empty-state view is shown only when there are zero results; the list is set up
        // either way.
        findViewById(R.id.noRecords).setVisibility(mResults.size() == 0 ? View.VISIBLE : View.GONE);

        FillList();
        View layoutCaption = view.findViewById(R.id.layoutCaption);
        if (layoutCaption != null) {
            layoutCaption.setVisibility(View.VISIBLE);
            TextView captionTextView = (TextView) layoutCaption.findViewById(R.id.caption);
            if (captionTextView != null)
                captionTextView.setText(getContext().getResources().getString(R.string.search_result));
        }
    }

    /**
     * Finds this results fragment by its class-name tag, so onClickPhrase can remove it.
     */
    protected Fragment getCurrentFragment() {
        FragmentManager fm = getPBFragmentManager();
        FragmentTransaction transact = fm.beginTransaction();

        Fragment result = fm.findFragmentByTag(PBSearchResultFragment.class.getSimpleName());
        return result;
    }

    /**
     * Removes the results fragment and adds the phrase fragment into the manager's placeholder in
     * one transaction, captioned with the search-result string. Because the transaction is on the
     * back stack, Back undoes both the remove and the add, bringing the results back.
     */
    private void onClickPhrase(PhraseBookItem item) {

        Fragment newPhraseFragment = PBPhraseFragment.newInstance(getPBManager(), item);
        ((PBPhraseFragment) newPhraseFragment).setCaption(getContext().getResources().getString(R.string.search_result));
        FragmentTransaction transact = getPBManager().getPBFragmentManager().beginTransaction();

        Fragment currFragment = getCurrentFragment();
        if (currFragment != null)
            transact.remove(currFragment);
        int layoutRoot = R.id.layoutRoot;
        if (getPBManager() != null) {
            layoutRoot = getPBManager().getPlaceholderId();
        }
        transact.attach(newPhraseFragment);
        transact.add(layoutRoot, newPhraseFragment, PBPhraseFragment.class.getSimpleName());

        transact.addToBackStack(PBPhraseFragment.class.getSimpleName());

        transact.commit();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu,
                                    @NonNull MenuInflater inflater) {
    }

    /**
     * The count comes from mResults rather than the map list. getView lets the base class bind
     * from arrItems and then overwrites the three texts from mResults at the same index.
     */
    private class SearchContentAdapter extends SimpleAdapter {
        public final static String KEY_PHRASE = "Phrase";
        public final static String KEY_TRANSLATION = "Translation";
        public final static String KEY_TRANSCRIPTION = "Transcription";

        public SearchContentAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return i;
        }

        public int getCount() {
            // super.getView binds from arrItems at the same index, so arrItems must be filled from
            // this same list by FillList before any rows are drawn.
            return mResults.size();
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = super.getView(i, view, viewGroup);

            PhraseBookItem phrase = mResults.get(i);

            TextView in = (TextView) v.findViewById(R.id.source);
            in.setText(phrase.getPhrase());

            TextView out = (TextView) v.findViewById(R.id.translation);
            out.setText(phrase.getTranslation());

            TextView description = (TextView) v.findViewById(R.id.transcription);
            description.setText(phrase.getTranscription());
            return v;
        }
    }

}
