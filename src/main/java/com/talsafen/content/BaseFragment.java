/*
 * Base class for the content-screen fragments that ContentActivity hosts. Most helpers pass
 * straight through to the host activity, and several cast it to ContentActivity, so a subclass
 * must live inside that activity. Subclasses override onInitUI and updateData as hooks.
 * ClickActionButton is the shared tap handler for a pack's action button. It reads the pack's list
 * position from the view tag and marks which content parts to select from their install states. It
 * then runs the action off the UI thread and either broadcasts an update or shows an error toast.
 * The static isSubscribed flag is shared by every instance.
 */
package com.talsafen.content;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talsafen.content.engine.ILanguagePack;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.services.ContentInstallerService;

import java.net.UnknownHostException;

public class BaseFragment extends Fragment {
    /**
     * Shared by all fragments; while false, a tap leaves the directions and dictionary selections
     * unchanged.
     */
    protected static boolean isSubscribed
                                = false;

    public class ClickActionButton implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The button's tag must hold the pack's list position as an Integer; any other tag
            // gives -1.
            final int           pos = objToInt(v.getTag());
            final LanguagePackInfo pack = LanguagePackHelper.getLanguagePack(pos);
            if (isSubscribed) {
                // Directions are selected only when their state is not Installed, Online or None;
                // for example, a pack whose directions are Installed gets setSelectedDirs(false).
                boolean         small = (((pack.getDirsState() == ILanguagePack.EContentState.Installed)
                        || (pack.getDirsState() == ILanguagePack.EContentState.Online)
                        || (pack.getDirsState() == ILanguagePack.EContentState.None)));
                pack.setSelectedDirs(!small);
            }
            // Phrasebooks and both OCR parts use the same rule: selected unless already Installed.
            boolean             small = (pack.getPhrasebookState() == ILanguagePack.EContentState.Installed);
            pack.setSelectedPhrasebooks(!small);
            if (isSubscribed) {
                small = (((pack.getDictionaryState() == ILanguagePack.EContentState.Installed)
                        || (pack.getDictionaryState() == ILanguagePack.EContentState.None)));
                pack.setSelectedDictionary(!small);
            }

            small = (pack.getOcr1State() == ILanguagePack.EContentState.Installed);
            pack.setSelectedOcr1(!small);
            small = (pack.getOcr2State() == ILanguagePack.EContentState.Installed);
            pack.setSelectedOcr2(!small);

            // The activity is captured here on the UI thread so the worker below keeps using this
            // reference instead of calling getActivity later.
            final FragmentActivity act = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // startAction runs on a worker thread. On success, ACTION_UPDATED makes
                        // ContentActivity's receiver refresh both fragments. A false result or
                        // UnknownHostException is reported through a toast, which must be posted
                        // back to the UI thread.
                        if (LanguagePackHelper.startAction(act, pos, ILanguagePack.ETask.All)) {
                            act.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
                        } else {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(act, R.string.error_no_action, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (UnknownHostException e) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(act, R.string.error_access_network, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Assumes the fragment is attached to a ContentActivity; the result is cached there and read
     * back through getFreeSpaceMb.
     */
    public void calcFreeSpace() {
        ContentActivity act = (ContentActivity) getActivity();
        act.calcFreeSpace();
    }

    protected View findViewById(int res) {
        return getActivity().findViewById(res);
    }

    public float getFreeSpaceMb() {
        ContentActivity act = (ContentActivity) getActivity();
        return act.getFreeSpaceMb();
    }

    /**
     * Reads "EXTRA_POS" from the fragment arguments, and returns -1 when there are no arguments or
     * no such key.
     */
    protected int getPosExtra() {
        int             posExtra = -1;
        Bundle          b = this.getArguments();
        if (b != null) {
            posExtra = b.getInt("EXTRA_POS", posExtra);
        }
        return posExtra;
    }

    protected void onInitUI(Bundle savedInstanceState)
    {

    }

    /**
     * onInitUI runs only after the host activity has finished onCreate, so subclasses can look up
     * activity views through findViewById.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onInitUI(savedInstanceState);
    }

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns -1 for null or for any non-Integer object, which matches the "no position" value
     * used elsewhere.
     */
    protected int objToInt(Object obj) {
        int             res = -1;
        if ((obj != null) && (obj instanceof Integer)) {
            res = ((Integer)obj).intValue();
        }
        return res;
    }

    protected Intent registerReceiver(@Nullable BroadcastReceiver receiver, IntentFilter filter) {
        return getActivity().registerReceiver(receiver, filter);
    }

    protected void runOnUiThread(Runnable action) {
        getActivity().runOnUiThread(action);
    }

    public void setTitle(CharSequence title) {
        if (title != null) getActivity().setTitle(title);
    }

    protected void unregisterReceiver(BroadcastReceiver receiver) {
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Goes through the same broadcast as a finished action, so every registered receiver refreshes
     * rather than only this fragment.
     */
    public void updateAllData() {
        Intent          intent = new Intent(ContentInstallerService.ACTION_UPDATED);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Unlike calcFreeSpace and updatePurchaseData, this checks for a detached fragment and quietly
     * does nothing.
     */
    public void updateDetailsFragment(int pos, boolean needAnim) {
        if (getActivity() != null) {
            ContentActivity act = (ContentActivity) getActivity();
            act.updateDetailsFragment(pos, needAnim);
        }
    }

    protected void updateData() {
    }

    public void updateMemoryInfo() {
        if (getActivity() != null) {
            ContentActivity act = (ContentActivity) getActivity();
            act.updateMemoryInfo();
        }
    }

    public void updatePurchaseData(boolean isPurchased, boolean needUpdate) {
        ContentActivity act = (ContentActivity) getActivity();
        act.updatePurchaseData(isPurchased, needUpdate);
    }
}
