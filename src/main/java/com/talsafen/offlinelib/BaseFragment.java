/*
 * Base fragment that forwards window, preference, service, title and activity-start calls to its
 * host activity, and keeps an Intent of arguments set through setMyArguments. Update checks and
 * drawer-menu clicks cast the host to PMTProjActivityBase, and updateActionBar casts it to
 * DrawerMenuActivity, so the host must be of those types or a ClassCastException follows.
 * Subclasses build their UI in onInitUI, which runs from onActivityCreated once the activity
 * exists.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.promtservicelib.PMTUtils;

public class BaseFragment extends Fragment {
    protected Intent mArguments;

    public BaseFragment() {
    }

    protected void checkUpdates() {
        ((PMTProjActivityBase)this.getActivity()).checkUpdates();
    }

    /**
     * getView() is null before the view is created and after it is destroyed; the resulting
     * exception is caught and null is returned instead.
     */
    protected View findViewById(int i) {
        try {
            View inflatedLayout = this.getView();
            return inflatedLayout.findViewById(i);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the host activity, which is null while the fragment is detached.
     */
    public Context getContext() {
        return this.getActivity();
    }

    /**
     * The copy is made before the finally block runs, so with remove=true the caller still
     * receives the arguments once and the field is cleared afterwards. Any exception from the copy
     * yields null, and the field is cleared on that path as well.
     */
    public Intent getMyArguments(boolean remove) {
        try {
            return new Intent(this.mArguments);
        } catch (Exception e) {
            return null;
        } finally {
            if (remove) {
                this.mArguments = null;
            }
        }
    }

    protected SharedPreferences getSharedPreferences(String name, int mode) {
        return this.getActivity().getSharedPreferences(name, mode);
    }

    protected Object getSystemService(String tag) {
        return this.getActivity().getSystemService(tag);
    }

    protected boolean hasWindowFocus() {
        return this.getActivity().hasWindowFocus();
    }

    @SuppressLint({"NewApi"})
    public void invalidateOptionsMenu() {
        if (PMTUtils.isAPI11plus()) {
            this.getActivity().invalidateOptionsMenu();
        }

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.onInitUI(savedInstanceState);
    }

    /**
     * Empty hook that subclasses override to build their UI; it receives the same bundle as
     * onActivityCreated.
     */
    protected void onInitUI(Bundle savedInstanceState) {
    }

    /**
     * The options-menu flag is set before super.onCreate, and only on API 11 and later.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (PMTUtils.isAPI11plus()) {
            this.setHasOptionsMenu(true);
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Clearing the menu first drops items left by the host or by an earlier fragment, so each
     * fragment fills it from empty.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(menu != null)
            menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void onDrawerMenuItemClick(int itemIndex, Intent args) {
        ((PMTProjActivityBase)this.getActivity()).onDrawerMenuItemClick(itemIndex, args);
    }

    protected void onDrawerMenuItemClick(DRAWER_MENU_CMD cmd, Intent args) {
        ((PMTProjActivityBase)this.getActivity()).onDrawerMenuItemClick(cmd, args);
    }

    public void onResume() {
        super.onResume();
    }

    protected void runOnUiThread(Runnable runnable) {
        this.getActivity().runOnUiThread(runnable);
    }

    public void setMyArguments(Intent args) {
        this.mArguments = args;
    }

    protected void setTitle(int resId) {
        this.getActivity().setTitle(resId);
    }

    /**
     * This goes through the activity, so the result reaches the activity's onActivityResult rather
     * than this fragment's; startActivityForResult2 uses the fragment's own path so the fragment
     * receives the result.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        this.getActivity().startActivityForResult(intent, requestCode);
    }

    public void startActivityForResult2(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    public void updateActionBar(boolean swipeRefreshEnabled) {
        ((DrawerMenuActivity)this.getActivity()).ResoreActionBar();
    }
}
