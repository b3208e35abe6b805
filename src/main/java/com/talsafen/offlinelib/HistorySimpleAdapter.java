/*
 * Backs the history and favorites list, binding each row map through SimpleAdapter and adding a
 * favorite star plus a popup menu to view, share or delete the entry. Rows carry the keys
 * "favorite", "history_item_idx" and "result", and _page (set through setCurPage) decides whether
 * row actions apply to the Favorites store or the History store. The store's queue is snapshotted
 * into an array, and the entry is chosen at arr[length - 1 - history_item_idx], so the row index
 * counts from the end of the queue. After a favorites change, a background Synchronize run starts
 * if the host activity needs the cloud and the user is signed in. On the favorites page, the
 * fragment then reloads page 1 so the list matches the store.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class HistorySimpleAdapter extends SimpleAdapter
{
    /**
     * Used for store access, sharing, toasts and resources; it is also captured by the background
     * sync tasks.
     */
    Context mCtx = null;
    HistoryFragment mFragment = null;
    /**
     * 1 means the favorites page, and any other value means history.
     */
    int _page = 0;

    public HistorySimpleAdapter(Context context, HistoryFragment frag,
                                List<? extends Map<String, ?>> data, int resource,
                                String[] from, int[] to)
    {
        super(context, data, resource, from, to);
        mCtx = context;
        mFragment = frag;
    }

    public void setCurPage(int page)
    {
        _page = page;
    }

    private History getActiveHistory() {
        return _page == 1 ? Favorites.get() : History.get();
    }

    /**
     * Reads the row's position in the store queue, but only from rows that have a "favorite" key;
     * other rows give 0. Callers map it to arr[arr.length - 1 - idx], so with a queue of 5 an idx
     * of 0 selects arr[4].
     */
    private int getItemIndex(int position) {
        Map<String, Object> sitem = (HashMap<String, Object>) getItem(position);
        if (sitem.containsKey("favorite"))
            return (Integer) sitem.get("history_item_idx");
        return 0;
    }

    /**
     * Returns an empty string when the row has no "result" entry, so sharing still gets a non-null
     * text.
     */
    private String getItemResult(int position) {
        Map<String, Object> sitem = (HashMap<String, Object>) getItem(position);
        if (sitem.containsKey("result"))
            return (String) sitem.get("result");
        return "";
    }

    private void ShareTranslation(int position) {
        PMTUtils.shareText(mCtx, getItemResult(position));
    }

    private void ShowTranslator(int position) {
        mFragment.openTranslator(position);
    }

    /**
     * On the favorites page the entry is removed at once with no prompt; on the history page
     * deletion goes to the fragment's confirming alert with a single index.
     */
    private void DeleteItem(View view, int position)
    {
        if (_page == 1) {
            Map<String, Object> sitem = (HashMap<String, Object>) getItem(position);
            // Clears the row's flag so the map agrees with the store until the page reloads.
            if (sitem.containsKey("favorite"))
                sitem.put("favorite", false);

            // Snapshots the queue into an array so the entry can be picked by index.
            Queue<HistoryElement> elements = getActiveHistory().open(mCtx);
            HistoryElement[] arr = new HistoryElement[elements.size()];
            elements.toArray(arr);

            ((Favorites) Favorites.get()).remove(mCtx, arr[arr.length - 1 - getItemIndex(position)]);

            // The local removal is already done; the sync only runs when the activity needs the
            // cloud and a user is signed in, and it runs off the main thread.
            if (mFragment != null && ((PMTProjActivityBase) mFragment.getActivity()).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(mCtx)) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Synchronize.synchronize(mCtx);
                        return null;
                    }
                }.execute();
            }

            // Reloads the favorites page so the removed row disappears.
            mFragment.setPage(1);
        } else {
            mFragment.deleteItemsWithAlert(new int[] { getItemIndex(position) });
        }
    }

    /**
     * Counts the stored favorites through a fresh Favorites instance; 999 allows an add, while
     * 1000 or more shows the limit toast and returns true.
     */
    private boolean favLimitExceeded(Context ctx) {
        Favorites f = new Favorites();
        boolean res = f.getElements(ctx).size() >= 1000;
        if (res)
            Toast.makeText(ctx, R.string.limit_error, Toast.LENGTH_SHORT).show();
        return res;
    }

    /**
     * Called after the click handler has already flipped the row's "favorite" flag, so the flag
     * holds the new state. A flag that is now false removes the entry from Favorites, and a flag
     * that is now true adds it.
     */
    private void putFavItem(int position, Boolean IsFavItem, View view)
    {
        // The array comes from the active store, which is History on the history page and
        // Favorites on the favorites page.
        Queue<HistoryElement> elements = getActiveHistory().open(mCtx);
        HistoryElement[] arr = new HistoryElement[elements.size()];
        elements.toArray(arr);

        // Tests the row map directly through the method, not the parameter; the caller passes the
        // same value.
        if (IsFavItem(position) == false) {
            // On the favorites page, the icon in the row view is reset and the page is reloaded
            // after removal.
            if (_page == 1) {
                ((ImageView) view.findViewById(R.id.favorite)).setImageResource(IsFavItem ? R.drawable.favorite_on : R.drawable.favorite_off);
                ((Favorites) Favorites.get()).remove(mCtx, arr[arr.length - 1 - getItemIndex(position)]);

                if (mFragment != null && ((PMTProjActivityBase) mFragment.getActivity()).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(mCtx)) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Synchronize.synchronize(mCtx);
                            return null;
                        }
                    }.execute();
                }
                mFragment.setPage(1);
            } else {
                ((Favorites) Favorites.get()).remove(mCtx, arr[arr.length - 1 - getItemIndex(position)]);

                if (mFragment != null && ((PMTProjActivityBase) mFragment.getActivity()).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(mCtx)) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Synchronize.synchronize(mCtx);
                            return null;
                        }
                    }.execute();
                }
            }
        }
        else {
            // Checks the limit again here, just before the add.
            if (favLimitExceeded(mCtx.getApplicationContext())) {
                return;
            }
            // Passes the activity's maximum history item count along with the element to
            // Favorites.add.
            Favorites.get().add(mCtx, arr[arr.length - 1 - getItemIndex(position)], ((PMTProjActivityBase) mFragment.getActivity()).getMaxHisoryItems());
            if (mFragment != null && ((PMTProjActivityBase) mFragment.getActivity()).isNeedPromtCloud() && PromtPassportUtils.isSignedIn(mCtx)) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Synchronize.synchronize(mCtx);
                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * A row without a "favorite" key counts as not favorite.
     */
    private Boolean IsFavItem(int position) {
        Boolean res = false;
        Map<String, Object> sitem = (HashMap<String, Object>) getItem(position);
        if (sitem.containsKey("favorite"))
            res = (Boolean) sitem.get("favorite");
        return res;
    }

    /**
     * Views can be recycled, so both listeners are attached again on every bind and capture this
     * call's position.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        long id = getItemId(position);

        // The same multiply filter tints both the star and the menu icons.
        int color = mCtx.getResources().getColor(R.color.history_item_src);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        ImageView favView = (ImageView)view.findViewById(R.id.favorite);
        if (favView != null) {
            favView.setImageResource(IsFavItem(position) ? R.drawable.favorite_on : R.drawable.favorite_off);
            favView.setColorFilter(filter);
            favView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click continues when the fragment exists and the cloud is not needed, or
                    // else when isSignedIn(mCtx, parent) returns true. Because of short-circuit
                    // evaluation, that sign-in call only runs when the first condition fails.
                    if (!(mFragment != null && !((PMTProjActivityBase)mFragment.getActivity()).isNeedPromtCloud() || PromtPassportUtils.isSignedIn(mCtx, parent)))
                        return;

                    ImageView iv = (ImageView)v;
                    // Both branches flip the flag, redraw the star and call putFavItem; only
                    // turning a favorite on is gated by the 1000-entry limit.
                    Boolean bfav = IsFavItem(position);
                    if (bfav) {
                        Map<String, Object> sitem = (HashMap<String, Object>) getItem(position);
                        // Only rows that have a "favorite" key get the new value.
                        if (sitem.containsKey("favorite"))
                            sitem.put("favorite", !bfav);

                        iv.setImageResource(IsFavItem(position) ? R.drawable.favorite_on : R.drawable.favorite_off);

                        // Passes the row view captured from getView, not the clicked icon.
                        putFavItem(position, IsFavItem(position), view);
                    }
                    else if (favLimitExceeded(mCtx.getApplicationContext())) {
                        return;
                    }
                    else {
                        Map<String, Object> sitem = (HashMap<String, Object>) getItem(position);
                        if (sitem.containsKey("favorite"))
                            sitem.put("favorite", !bfav);

                        iv.setImageResource(IsFavItem(position) ? R.drawable.favorite_on : R.drawable.favorite_off);

                        putFavItem(position, IsFavItem(position), view);
                    }
                }
            });
        }

        ImageView menuView = (ImageView)view.findViewById(R.id.history_item_menu);
        if (menuView != null) {
            menuView.setColorFilter(filter);
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View rowview) {
                    // Anchors the popup to the menu icon that was tapped.
                    PopupMenu popupMenu = new PopupMenu(mCtx, rowview);
                    popupMenu.getMenuInflater().inflate(R.menu.history_item_menu, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Handled items return true; any other id returns false and is left to
                            // default handling.
                            if (item.getItemId() == R.id.menu_history_view)  {
                                ShowTranslator(position);
                            }
                            else
                            if (item.getItemId() == R.id.menu_history_share) {
                                ShareTranslation(position);
                            }
                            else
                            if (item.getItemId() == R.id.menu_history_delete) {
                                DeleteItem(rowview, position);
                            }
                            else
                                return false;

                            return true;
                        }
                    });

                    popupMenu.show();
                }
            });

        }

        return view;
    }

}
