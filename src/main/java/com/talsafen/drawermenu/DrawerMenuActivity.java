/*
 * Hosts a navigation drawer whose rows come from getArrayList and are drawn by MySimpleAdapter,
 * while subclasses supply the rows and react through the empty hook methods. A subclass calls
 * initDrawerMenu after onCreate has set isTablet. That call inflates the layout, wires the toolbar
 * toggle, adds a login or offline header and attaches the adapter to the phone list and, on
 * tablets, to a second side list. A row click closes the drawer and then passes the row's id to
 * onDrawerMenuItemClick, which records it as current only if the row is selectable.
 * updateLoginPane rebuilds the adapter from getArrayList, keeping the current id and active
 * colour, and runs again when the UPDATE_LOGIN_REQ activity returns.
 */
package com.talsafen.drawermenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.PMTUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawerMenuActivity extends GAActivity {
    /**
     * Request code checked in onActivityResult; a result for it triggers updateLoginPane whatever
     * its result code.
     */
    protected static final int UPDATE_LOGIN_REQ = 12823;

    /**
     * Holds the KEY_ID of the current row, not its list position; starts at 0.
     */
    private int mCurItem = 0;
    private DrawerLayout mDrawerLayout;
    private View mDrawer;
    private Toolbar mToolbar;
    private androidx.appcompat.app.ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private ListView mDrawerListTmp;
    private ListView mDrawerListTablet;
    private View mDrawerTablet;
    private boolean isTablet;
    private MySimpleAdapter mListAdapter;

    /**
     * Set only when the platform has no action bar; onDrawerSlide shifts it and skips the shift
     * while it is null.
     */
    private View imgDrawerToggle = null;

    /**
     * Reads a string from the private "PassportTestAndroid" preferences file, returning null when
     * the key is absent.
     */
    private String GetPref(String key) {
        SharedPreferences settings = getApplicationContext().
                getSharedPreferences("PassportTestAndroid", Context.MODE_PRIVATE);
        String name= settings.getString(key, null);
        return name;
    }

    /**
     * Separate instances serve the phone list and the tablet list, and each reads mListAdapter
     * when it runs, so it always sees the latest rebuilt adapter.
     */
    private class DrawerItemClickListener implements    AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            closeDrawerMenu();
            // The handling runs 100 ms after the close is requested, on a Handler for the current
            // thread's looper; clicking the row that is already current only closes the drawer.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // id is the adapter's item id, which SimpleAdapter takes from the row
                    // position; getId maps -1 to row 0.
                    int sender_id = mListAdapter.getId((int) id);
                    if (sender_id != getCurrentItem()) {
                        onHideKeyboard();
                        onDrawerMenuItemClick(sender_id, null);
                    }
                }
            }, 100);
        }
    }

    /**
     * Pushes mCurItem into the adapter and redraws the visible rows of the phone list and, on
     * tablets, the side list, so getView recolours the selected row.
     */
    private void drawSelectedItem() {
        if (mListAdapter != null) {
            mListAdapter.setSelect(getCurrentItem());
        }
        if (mDrawerList!=null) {
            mDrawerList.invalidateViews();
        }
        if (isTablet) {
            if (mDrawerListTablet!=null) {
                mDrawerListTablet.invalidateViews();
            }
        }
    }

    private void setCurrentItem(int item) {
        mCurItem = item;
        drawSelectedItem();
    }

    @SuppressLint("NewApi")
    private void setVisibleActionBarToggle(boolean enableIndicator) {
        // Without an action bar nothing changes; the home button is enabled only on API 14 and
        // above.
        if (PMTUtils.hasActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enableIndicator);
            if (PMTUtils.isAPI14plus())
                getSupportActionBar().setHomeButtonEnabled(enableIndicator);
        }
    }

    /**
     * Shows the action bar with the up arrow and plain title, drops any custom view, then rebuilds
     * the options menu.
     */
    public void ResoreActionBar() {
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        invalidateOptionsMenu();
    }

    public void ShowBackButton(Boolean show) {
        // Passing true swaps the drawer icon for the up indicator; initDrawerMenu must already
        // have created the toggle.
        mDrawerToggle.setDrawerIndicatorEnabled(!show);
    }

    /**
     * Returns true only when it closed an open drawer, which lets onOpenOrCloseDrawerMenu decide
     * whether to open it instead.
     */
    public boolean closeDrawerMenu() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(mDrawer);
            return true;
        }
        return false;
    }

    protected ImageView getActionBarItem(int item) {
        ImageView img = null;
        // Only index 0 maps to a view; any other index gives null.
        switch (item) {
            case 0:
                img = (ImageView) findViewById(R.id.abMenuItem0);
                break;
        }
        return img;
    }

    protected ImageView getActionBarItem0() {
        return getActionBarItem(0);
    }

    protected ArrayList<HashMap<String, Object>> getArrayList() {
        // Returns an empty list, so the drawer has no rows unless a subclass overrides this; each
        // updateLoginPane calls it again.
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        return list;
    }

    public int getContentFrameId() {
        return R.id.content_frame;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public Toolbar getMainToolbar() {
        return mToolbar;
    }

    public void initDrawerMenu(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, and setSupportActionBar must come
        // before the toggle so the toggle drives this toolbar.
        setContentView(R.layout.drawer_menu);
        if (!PMTUtils.hasActionBar()) {
                setVisibleHeaderLayout(true);
                imgDrawerToggle = findViewById(R.id.abDrawer);
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbarMain);
        setSupportActionBar(mToolbar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.layoutDrawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.tb_color_translator));
        mDrawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {
            private void setPosImgDrawer(int pos){
                try {
                    // Any failure, for example layout params that are not RelativeLayout ones, is
                    // ignored so sliding goes on.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgDrawerToggle.getLayoutParams();
                    params.leftMargin = pos;
                    imgDrawerToggle.setLayoutParams(params);
                } catch (Exception e) {
                }
            }

            @Override
            public void onDrawerClosed(View v) {
                super.onDrawerClosed(v);
                onDrawerMenuClosed(v);
            }

            @Override
            public void onDrawerOpened(View v) {
                super.onDrawerOpened(v);
                onDrawerMenuOpened(v);
            }

            @SuppressLint("NewApi")
            public void onDrawerSlide(View v, float percent) {
                super.onDrawerSlide(v, percent);
                // Moves the custom toggle image left as the drawer opens: at percent 0.5 the left
                // margin is minus half of 5 dp in pixels, and it reaches minus 5 dp when fully
                // open.
                if (imgDrawerToggle!=null)
                    setPosImgDrawer((int) (PMTUtils.DipToPix(5, DrawerMenuActivity.this)*(0-percent)));
            }

        };
        // Hook that lets a subclass change the toggle icon before the toggle is registered as the
        // drawer listener.
        updateDrawerIcon(mDrawerToggle, mDrawerLayout);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // updateLoginPane replaces this adapter further down, before the tablet list is set up.
        mListAdapter = new MySimpleAdapter(this, getArrayList(), R.layout.drawer_list_item,
                new String[] { MySimpleAdapter.KEY_IMG, MySimpleAdapter.KEY_TITLE, MySimpleAdapter.KEY_ID, MySimpleAdapter.KEY_SELECTED },
                new int[] {R.id.iconItem, R.id.titleItem, 0, 0});
        mDrawer = findViewById(R.id.viewDrawer);

        mDrawerList = (ListView) mDrawer.findViewById(R.id.listViewDrawerMenu);
        // needLoginPane picks which header layout goes above the rows; the header is added before
        // setAdapter, which older platforms require.
        if (mDrawerList != null) {
            // Set the adapter for the list view
            if (needLoginPane()) {
                // Create login pane
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footerView = inflater.inflate(R.layout.list_header, mDrawerList, false);
                mDrawerList.addHeaderView(footerView);
            } else {
                // Create offline pane
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footerView = inflater.inflate(R.layout.offline_header, mDrawerList, false);
                mDrawerList.addHeaderView(footerView);
            }
            mDrawerList.setAdapter(mListAdapter);
            mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        }
        // mDrawerList must exist here, since updateLoginPane sets its adapter without a null
        // check.
        updateLoginPane();

        // isTablet comes from onCreate, so this method must run after super.onCreate.
        if (isTablet) {
            mDrawerTablet = mDrawerLayout.findViewById(R.id.listViewDrawerTablet);
            mDrawerListTablet = (ListView) mDrawerTablet.findViewById(R.id.listViewDrawerMenu);
            if (mDrawerListTablet != null) {
                // Set the adapter for the list view
                mDrawerListTablet.setAdapter(mListAdapter);
                mDrawerListTablet.setBackgroundResource(R.color.lv_item_land_background);
                mDrawerListTablet.setOnItemClickListener(new DrawerItemClickListener());
                // Holds the drawer only in landscape; what holding does is left to
                // setHoldDrawerMenu.
                setHoldDrawerMenu(!PMTUtils.isPortrait(this));
            }
        } else {
            setVisibleActionBarToggle(true);
        }
        // Brings the indicator in line with the drawer's current open or closed state.
        if (mDrawerToggle!=null) mDrawerToggle.syncState();
    }

    public boolean isTablet() {
        return isTablet;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The rebuild runs before the result is passed on to the superclass.
        if (UPDATE_LOGIN_REQ == requestCode) updateLoginPane();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle!=null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = PMTUtils.isTablet(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * An id whose row has KEY_SELECTED false is not recorded; an id missing from the list counts
     * as selectable and is recorded.
     */
    public void onDrawerMenuItemClick(int id, Intent data) {
        if (mListAdapter.hasSelected(id)) {
            setCurrentItem(id);
        }
    }

    public void onDrawerMenuOpened(View v) {
        onHideKeyboard();
    }

    /**
     * Closes an open drawer, otherwise opens it.
     */
    public void onOpenOrCloseDrawerMenu(View view) {
        if (!closeDrawerMenu()) {
            mDrawerLayout.openDrawer(mDrawer);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle!=null) {
            // The toggle consumes home or up taps and opens or closes the drawer.
            if (mDrawerToggle.onOptionsItemSelected(item)) return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always shows the menu, without the superclass's handling.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void setActiveItemColor(int color_id) {
        mListAdapter.setActiveItemColor(color_id);
    }

    /**
     * Unlike setCurrentItem it does not redraw, so it can be called before initDrawerMenu builds
     * the adapter.
     */
    public void setDefaultItem(int item) {
        mCurItem = item;
    }

    @SuppressLint("NewApi")
    protected void setSubtitle(int resId) {
        // Also writes the subtitle into the custom header's abSubtitle view, which is used when
        // there is no action bar.
        getSupportActionBar().setSubtitle(resId);
        ((TextView) findViewById(R.id.abSubtitle)).setText(resId);
    }

    public void setTitle(int resId) {
        super.setTitle(resId);
    }

    public void setVisibleHeaderLayout(boolean visible) {
        try {
            // If there is no layoutHeader view, the exception raised here is swallowed.
            findViewById(R.id.layoutHeader).setVisibility(visible?View.VISIBLE:View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the adapter of both lists from getArrayList, keeping the selected item and its colour,
     * so that the rows can reflect a changed login state.
     * An NPE from showAd is swallowed so the rebuild still completes.
     */
    protected void updateLoginPane() {
        // The old adapter is kept only to copy its active colour; on the first call it is null and
        // the default colour stays.
        MySimpleAdapter oldAdapter = mListAdapter;
        mListAdapter = new MySimpleAdapter(this, getArrayList(),
                R.layout.drawer_list_item,
                new String[] { MySimpleAdapter.KEY_IMG, MySimpleAdapter.KEY_TITLE, MySimpleAdapter.KEY_ID, MySimpleAdapter.KEY_SELECTED },
                new int[] {R.id.iconItem, R.id.titleItem, 0, 1});
        mListAdapter.setSelect(getCurrentItem());
        if (oldAdapter != null)
            mListAdapter.setActiveItemColor(oldAdapter.active_color);
        // Both lists share the one new adapter, so their selection and colours stay in step.
        mDrawerList.setAdapter(mListAdapter);
        if (mDrawerListTablet != null) {
            mDrawerListTablet.setAdapter(mListAdapter);
        }
        try {
            showAd();
        } catch (NullPointerException npe) {
        }
    }

    // Need override if app has multiply drawer menu icon
    protected void updateDrawerIcon(androidx.appcompat.app.ActionBarDrawerToggle DrawerToggle, DrawerLayout DrawerLayout) { }

    public void hideAd() {
    }

    public void showAd(){
    }

    protected boolean needLoginPane() {
        return false;
    }

    public void onDrawerMenuClosed(View v) {

    }

    public void onHideKeyboard() {

    }

    protected void updateOfflineMode() {

    }

    protected void setHoldDrawerMenu(boolean hold) {

    }

    protected void showAccountActivity(boolean showMyAccount) {
    }
}
