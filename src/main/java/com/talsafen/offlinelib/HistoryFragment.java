/*
 * Shows stored translation elements as a list on one of two pages: page 0 lists every history
 * element, page 1 lists only elements also present in favorites. FillList reads the store that
 * getHistory picks, reverses it so the last stored element is shown first, and rebuilds
 * arrHistory, the list the adapter displays. Tapping a row runs openTranslator on a worker thread,
 * which may translate the text again and then hands an Intent to the host activity on the UI
 * thread. Deletion and favorites edits turn display positions back into stored indexes as
 * size-1-pos, and _filter keeps the last filter so refills stay filtered.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.WordTranlationResultParser;
import com.talsafen.promtservicelib.favoritelogs.FavoriteLog;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.services.ClipboardTranslateResult;
import com.talsafen.services.ClipboardTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Several methods cast getActivity() to PMTProjActivityBase, so the host activity must be of that
 * type. onViewCreated must run before FillList can show anything, because it creates the views,
 * arrHistory and the adapter.
 */
public class HistoryFragment extends Fragment {

    View header;
    /**
     * Set by initPrefs: true while the "firstSignedIn" entry in the "Account" preferences is
     * missing or empty.
     */
    boolean headerRequired;
    /**
     * Page mode: 0 lists all history, 1 lists favorites only; onViewCreated reads it from the
     * arguments and setPage changes it.
     */
    private int _iPage = 0;
    public ListView lvHistory;
    private HistorySimpleAdapter adapter;
    private View labelNoRecords;
    /**
     * Backs the adapter; FillList clears and refills this same list instead of replacing it, so
     * the adapter keeps seeing its data.
     */
    private ArrayList<HashMap<String, Object>> arrHistory;
    private ActionMode mActionMode;

    private void FillList() {
        FillList("");
    }

    /**
     * Resets the favorites log by deleting its file and creating it again; updateFavoritesElement
     * calls it after rewriting the store.
     */
    private void clearLog(Context ctx) {

        FavoriteLog fl = new FavoriteLog(ctx.getApplicationContext());
        fl.fileDeleted(ctx.getApplicationContext());
        fl.fileCreated(ctx.getApplicationContext());

    }

    private String getSharedPrefs(String param) {
        return sharedPreferences.getString(param, null);
    }

    private SharedPreferences sharedPreferences;

    /**
     * Reloads the preferences on each call, so updateHeader always sees the current sign-in state.
     */
    private void initPrefs() {
        sharedPreferences = getContext().getSharedPreferences("Account", Context.MODE_PRIVATE);
        String signedIn = getSharedPrefs("firstSignedIn");
        if (TextUtils.isEmpty(signedIn))
            headerRequired = true;
        else headerRequired = false;
    }

    private boolean isFavorites() {
        return _iPage == 1;
    }

    static final String ARGUMENT_PAGE_MODE = "arg_historypage_mode";
    PagedHistoryFragment mPagedParent;

    /**
     * The page mode goes into the arguments, so it is restored with the fragment; the parent is
     * held only in a field, which is why setUserVisibleHint falls back to getParentFragment().
     */
    static HistoryFragment newInstance(int page, PagedHistoryFragment parent) {
        HistoryFragment hf = new HistoryFragment();
        hf.setPagedParent(parent);
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_MODE, page);
        hf.setArguments(arguments);
        return hf;
    }

    private void setPagedParent(PagedHistoryFragment parent) {
        mPagedParent = parent;
    }

    private void setVisibleListView(boolean visible){

        lvHistory.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
        labelNoRecords.setVisibility(visible?View.INVISIBLE:View.VISIBLE);
    }

    /**
     * Replaces one stored translation by reading the whole favorites store, clearing it and adding
     * every element back in stored order. For example, with three stored elements and pos 0, the
     * element at stored index 2, which is shown first, gets the new text.
     */
    private void updateFavoritesElement(int pos, String translation) {

        History favorites = new Favorites();
        Queue<HistoryElement> elements = favorites.getElements(getContext().getApplicationContext());

        ArrayList<HistoryElement> hels = new ArrayList<HistoryElement>();
        hels.addAll(elements);

        favorites.clear(getContext().getApplicationContext());
        // The elements are rewritten in stored order; display index pos is stored index size-1-pos.

        int _i = 0;
        for (HistoryElement hel : hels) {

            if (_i == hels.size() - 1 - pos) {
                hel.translation = translation;
            }

            Favorites.get().add(getContext().getApplicationContext(), hel, 1000);
            _i++;
        }

        clearLog(getContext().getApplicationContext());
    }

    /**
     * Acts only on the favorites page: the header text is shown when sign-in is required and the
     * list reports no header views, and it is hidden whenever sign-in is not required.
     */
    private void updateHeader() {
        if (isFavorites()) {
            initPrefs();
            int headerCount = lvHistory.getHeaderViewsCount();
            if (headerRequired) {
                if (headerCount == 0) {
                    header.findViewById(R.id.header_text).setVisibility(View.VISIBLE);
                }
            }

            if (!headerRequired) {
                header.findViewById(R.id.header_text).setVisibility(View.GONE);
            }

        }
    }

    public void UpdateList(String filter) {
        FillList(filter);
    }

    ClipboardTranslator _ct = null;

    /**
     * Removes the elements at the given display positions and saves the store. It walks the
     * positions from last to first: removing a higher display position shifts only the entries
     * shown below it, so lower positions stay valid when the array is in ascending order. For
     * example, with five stored elements and positions {1,3}, display 3 (stored index 1) is
     * removed first, then display 1 (stored index 3 of the remaining four).
     */
    public void deleteItems(int positions[]) {
        try {
            Queue<HistoryElement> his = getHistory().open(getActivity());

            HistoryElement[] _el_array = new HistoryElement[his.size()];
            // Positions are in display order, which is the reverse of the stored order
            for (int _i = positions.length - 1; _i >= 0; _i--) {
                // The array is refilled on each pass because the previous remove shifted the
                // stored indexes.
                his.toArray(_el_array);
                his.remove(_el_array[his.size() - 1 - positions[_i]]);
            }
            getHistory().save(getActivity(), his);

            // Refills with the last filter, so a filtered view stays filtered after deletion.
            FillList(_filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String _filter = "";

    public void deleteItemsWithAlert(int positions[]) {
        deleteItemsWithAlert(positions, null);
    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed without a button. Yes deletes the
     * rows, and cancel calls the optional listener.
     */
    public void deleteItemsWithAlert(final int positions[], final DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.del_history_alert);
        builder.setTitle(R.string.del_history_title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                deleteItems(positions);
                // After a local deletion, when the host needs the cloud and the user is signed in,
                // synchronization runs on a background AsyncTask so the UI thread is not blocked.
                if (isNeedPromtCloud() && PromtPassportUtils.isSignedIn(getContext())) {
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... strings) {
                            Synchronize.synchronize(getContext());
                            return null;
                        }
                    };
                    task.execute();
                }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (onCancelListener != null)
                    onCancelListener.onCancel(dialog);
            }
        });
        builder.show();
    }

    /**
     * The translator is created by the host activity on first use and then reused.
     */
    public ClipboardTranslator getClipboardTranslator() {
        if (_ct == null)
            _ct = ((PMTProjActivityBase) getActivity()).createClipboardTranslator();

        return _ct;
    }

    /**
     * Page 1 works on the favorites store and every other page on the history store; FillList,
     * deleteItems and onHistoryClear all go through this.
     */
    History getHistory() {
        return isFavorites() ? Favorites.get() : History.get();
    }

    @SuppressLint("NewApi")
    public void hideActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    boolean isNeedPromtCloud() {
        return ((PMTProjActivityBase) getActivity()).isNeedPromtCloud();
    }

    /**
     * The view and share actions both use info.position as an index into the rows; the delete
     * action skips the confirmation dialog that deleteItemsWithAlert shows.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.menu_view) {
            openTranslator(info.position);
        } else if (item.getItemId() == R.id.menu_share) {
            PMTUtils.shareText(getActivity(), (String) arrHistory.get(info.position).get("result"));
        } else if (item.getItemId() == R.id.menu_delete) {
            deleteItems(new int[]{info.position});
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.history_context, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.history, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void onHistoryClear(View view) {
        getHistory().clearWithAlert(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reloads the rows from the store after the clear dialog's button handler runs.
                FillList();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, including those passed on to the superclass, so the
        // menu event goes no further.
        if (item.getItemId() == R.id.menu_clear) {
            onHistoryClear(null);
        } else {
            super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears this static flag on TranslatorFragment each time this fragment starts.
        TranslatorFragment.enableClipboardCopy = false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without a page argument the fragment shows all history (page 0).
            _iPage = arguments.getInt(ARGUMENT_PAGE_MODE, 0);
        }
        labelNoRecords = view.findViewById(R.id.labelNoRecords);
        lvHistory = (ListView) view.findViewById(R.id.listViewHistory);
        lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The row id is passed, not the position, so the index that openTranslator looks
                // up comes from the adapter's item ids.
                openTranslator((int) id);
            }
        });
        arrHistory = new ArrayList<HashMap<String, Object>>();
        adapter = new HistorySimpleAdapter(getActivity(), this, arrHistory,
                R.layout.lv_item_history, new String[]{"source", "result", "favorite"}, new int[]{R.id.source, R.id.target});

        if (isFavorites()) {

            header = getLayoutInflater().inflate(R.layout.favorites_list_header, null);
            // The header is added before setAdapter, because older ListView versions do not accept
            // header views added after an adapter is set; it is disabled so taps on it do nothing.
            lvHistory.addHeaderView(header);
            header.setEnabled(false);
            header.setClickable(false);
            header.setFocusable(false);
            header.setOnClickListener(null);

        }
        lvHistory.setAdapter(adapter);

        FillList();
    }

    /**
     * Does its work on a new thread, because it may translate the text again, which can be slow.
     * It then hands the Intent to the host activity on the UI thread.
     */
    public void openTranslator(int position) {
        if (adapter == null) return;
        final Object obj = adapter.getItem(position);
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                // The thread can run after the fragment has left its activity, so it stops quietly
                // when detached or without a context.
                if (isDetached()) {

                    return;

                }

                if (getContext() == null) {

                    return;

                }

                HashMap item = null;

                if (obj != null && obj instanceof HashMap) {


                    item = (HashMap) obj;
                }
                if (item != null) {
                    Intent intent = new Intent(isFavorites()
                            ? "com.talsafen.promtservicelib.ACTION_USE_FAVORITES"
                            : "com.talsafen.promtservicelib.ACTION_USE_HISTORY");

                    // No stored translation: translate again and store the result in favorites
                    if (item.get("translation").equals("0")) {

                        Integer srcId = Integer.valueOf(item.get("srcId").toString());
                        Integer trgId = Integer.valueOf(item.get("trgId").toString());


                        Pair<Integer, Integer> ids = new Pair<Integer, Integer>(srcId, trgId);

                        int dir;
                        // The language pair is turned into a direction id, and that id gives the
                        // prefix the translator expects.
                        Slid srcLang = Slid.FromId(srcId);
                        Slid trgLang = Slid.FromId(trgId);

                        dir = Slid.MakeDirId(srcLang, trgLang);

                        String prefix = Slid.PrefixFromDirId(dir);

                        ClipboardTranslator translator = getClipboardTranslator();

                        ClipboardTranslateResult rt;

                        try {
                            rt = translator.translate(getContext(),
                                    prefix,
                                    (String) item.get("source"),
                                    (String) item.get("template"));
                        } catch (Exception e) {
                            e.printStackTrace();

                            // When translation fails, a result is built from the stored row
                            // values, so the HTML step still gets input.
                            rt = new ClipboardTranslateResult(
                                    (String) item.get("translation"),
                                    prefix,
                                    false,
                                    (String) item.get("result"));
                        }

                        try {

                            String str = PMTActivityHelper.getHtml4Translation(getContext(),
                                    ids, new WordTranlationResultParser(getContext().getResources(),
                                            R.array.PartsSpeech),
                                    (String) item.get("source"),
                                    rt.raw_translation,
                                    (String) item.get("template"), rt.isWord, false);

                            // On the favorites page, the built HTML replaces the stored translation
                            // of the element at this row's index, counted in the unfiltered display order.
                            if (isFavorites())
                                updateFavoritesElement((Integer) item.get(HISTORY_ITEM_IDX), str);
                        } catch (Exception e) {
                            // If the HTML cannot be built, no Intent is sent and the translator
                            // screen is not opened.
                            return;
                        }
                    }
                    intent.putExtra("result", (String) item.get("result"));
                    intent.putExtra("source", (String) item.get("source"));
                    intent.putExtra("template", (String) item.get("template"));
                    // The adapter position is passed on unchanged as "pos".
                    intent.putExtra("pos", position);

                    final Intent intent1 = intent;
                    final Activity activity = getActivity();
                    // getActivity() can return null by now, since the fragment may have been
                    // detached while the thread ran.
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Errors in the activity's handler are ignored so they do not crash
                            // the UI thread.
                            try {
                                ((PMTProjActivityBase) activity).onDrawerMenuItemClick(DRAWER_MENU_CMD.TRANSLATOR, intent1);
                            } catch (Exception e) {
                            }
                        }
                    });

                }
            }

        });
        t.start();
    }

    /**
     * Switches pages and reloads at once, with no filter.
     */
    public void setPage(int iPage) {
        _iPage = iPage;
        FillList();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Refills with the parent's current search text whenever this page becomes visible;
            // when hidden, only the "no records" label is hidden.
            FillList((mPagedParent != null ? mPagedParent : (PagedHistoryFragment) getParentFragment()).getSearchFilterText());
        } else {
            if (labelNoRecords != null) labelNoRecords.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Any exception while loading is swallowed, and the list is then left as it was.
     */
    public void FillList(String filter) {

        _filter = filter;
        try {
            updateHeader();
            boolean all = _iPage == 0;

            Queue<HistoryElement> his;

            Queue<HistoryElement> rir = new LinkedList<HistoryElement>();

            his = getHistory().open(
                    getActivity());
            HistoryElement[] _el_array = new HistoryElement[his.size()];
            his.toArray(_el_array);
            // Show the stored elements in reverse order
            for (int _i = his.size() - 1; _i > 0; _i--) {
                rir.add(_el_array[_i]);
            }
            if (his.size() > 0) {
                rir.add(_el_array[0]);
            }
            arrHistory.clear();
            HashMap<String, Object> item;

            int count = 0;

            while (rir.peek() != null) {
                HistoryElement el = rir.poll();
                item = new HashMap<String, Object>();

                String trgLang = String.valueOf(el.trgId);
                String srcLang = String.valueOf(el.srcId);

                item.put("trgId", trgLang);
                item.put("srcId", srcLang);

                item.put("source", el.key);
                item.put("result", el.short_translation);
                item.put("translation", el.translation);
                item.put("template", el.template);


                // The favorite flag always checks the favorites store, even on the history page,
                // so rows can show whether each element is also a favorite.
                boolean isClicked = ((Favorites) Favorites.get()).isElementExists(getActivity(), el);
                item.put("favorite", isClicked);

                // The count runs over every element, including those filtered out below, so the
                // index stays a display index into the unfiltered list.
                item.put(HISTORY_ITEM_IDX, count);

                count++;
                // On any page other than 0, only elements found in favorites are kept.
                if (all || (isClicked)) {


                    if (filter == null || filter.isEmpty()) {
                        arrHistory.add(item);
                    } else {
                        // Match at the start of the text or at the start of any word
                        String word = String.format(" %s", filter);
                        if (el.key.startsWith(filter)
                                || el.short_translation.startsWith(filter)
                                || el.key.contains(word)
                                || el.short_translation.contains(word))
                            arrHistory.add(item);
                    }
                }
            }

            // An empty result shows the "no records" label in place of the list.
            setVisibleListView(arrHistory.size()>0);
            adapter.setCurPage(_iPage);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    static final String HISTORY_ITEM_IDX = "history_item_idx";
}
