/*
 * Builds the help screen, which holds two feedback rows and a list of help topics. onViewCreated
 * inserts the feedback rows at the top of the idHelpContent container. One row composes a feedback
 * email on a background thread; the other opens the intent from PMTUtils.getPlayMarketIntent. Both
 * write to PREF_FEEDBACK_NORATE_VERSION in the same preference file. Help topics come from the
 * help_content typed array: each entry references a string array whose element 0 is the display
 * name and element 1 is the page URL, and isHelpAvailable, loadHelp and showHelpItem all read
 * entries this way.
 */
package com.talsafen.offlinelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.FeedBackSysInfo;
import com.talsafen.promtservicelib.PMTUtils;

public class HelpFragment extends BaseFragment   {

    /**
     * Runs on the calling thread up to the point where the progress dialog is shown; the subject,
     * body and intent launch then run in doInBackground.
     */
    private void feedbackSendEmail() {
        Tracker.eventFeedbackSendEmail();
        final Context ctx = getContext();
        final ProgressDialog progresDlg = Dialogs.showProgress(ctx, R.string.feedback_progress_msg);

        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                    String msg =  ctx.getString(R.string.feedback_message_caption);
                    PackageInfo pInfo = null;
                    // The versionName is stored only when the package lookup succeeds; a
                    // NameNotFoundException leaves pInfo null and skips both the preference write
                    // and the version suffix below.
                    try {
                        pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                        SharedPreferences pref = ctx.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = pref.edit();
                        ed.putString("PREF_FEEDBACK_NORATE_VERSION", pInfo.versionName);
                        ed.commit();
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    // Example: caption "Feedback", app name "App" and version "2.1" give the
                    // subject "Feedback<App><2.1>".
                    msg = String.format("%s<%s>", msg,ctx.getString(R.string.app_name));
                    if(pInfo!=null)
                        msg = msg+String.format("<%s>", pInfo.versionName);

                    // The seven leading newlines leave space for the user's own text above the
                    // delimited body caption, and FeedBackSysInfo output is appended after it.
                    String body =
                            String.format("\n\n\n\n\n\n\n====================\n%s\n====================\n", ctx.getString(R.string.feedback_message_body));
                    body = body+FeedBackSysInfo.getInfo(ctx);

                    Intent i = PMTUtils.getFeedbackIntent(ctx, msg, body);
                    PMTUtils.startOutActivity(ctx,i);

                    // Closed only after the activity launch has been requested, so the dialog
                    // covers the whole composition.
                    Dialogs.closeProgress(progresDlg);

                return null;
            }
        }).execute();
    }

    /**
     * Unlike the email path, this runs entirely on the calling thread and stores the integer 1
     * under the same key.
     */
    private void feedbackShowPlayMarket() {
       Tracker.eventFeedbackAppstore();
        final Intent i = PMTUtils.getPlayMarketIntent(getContext());
        PMTUtils.startOutActivity(getContext(), i);

        SharedPreferences pref = getContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("PREF_FEEDBACK_NORATE_VERSION", 1);
        ed.commit();
    }

    /**
     * Returns true at the first entry whose URL HelpData.isHelpPageExist accepts, and false for an
     * empty array or when no page exists. Entries whose resource id is 0 are skipped.
     */
    public static boolean isHelpAvailable(Context ctx) {
        boolean rv = false;
        TypedArray items = ctx.getResources().obtainTypedArray(R.array.help_content);
        if(items==null) return false;
        for(int k=0;k<items.length();k++) {
            int resId = items.getResourceId(k, 0);
            if (resId > 0) {
                String[] help = ctx.getResources().getStringArray(resId);
                if(HelpData.isHelpPageExist(ctx, help[1])) {
                    rv = true;
                    break;
                }
            }
        }

        items.recycle();
        return rv;
    }

    /**
     * Shows labelHelp, then appends one lv_item_help row per valid entry to idHelpContent, after
     * any rows already there, such as the two added by addCaption.
     */
    private void loadHelp(View appView) {
        TypedArray itemsHelp = getResources().obtainTypedArray(R.array.help_content);
        if(itemsHelp==null) return;

        TextView label = (TextView)appView.findViewById(R.id.labelHelp);

        label.setText(getResources().getText(R.string.help_caption));
        label.setVisibility(View.VISIBLE);

        ViewGroup appContainer = (ViewGroup) appView.findViewById(R.id.idHelpContent);

        LayoutInflater ltInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for(int k=0;k<itemsHelp.length();k++) {
            final int resId = itemsHelp.getResourceId(k, 0);
            if (resId > 0) {
                String[] help = getResources().getStringArray(resId);
                String name = help[0];
                String url = help[1];
                View item = ltInflater.inflate(R.layout.lv_item_help, null);
                TextView itemLabel = (TextView) item.findViewById(R.id.help_label);
                itemLabel.setText(name);
                // The tag is the typed-array index k, which also counts skipped entries, so
                // showHelpItem can re-read the same entry when the row is clicked.
                item.findViewById(R.id.helpItem).setTag(Integer.valueOf(k));
                item.findViewById(R.id.helpItem).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v.getTag()!=null)
                            showHelpItem(((Integer)v.getTag()).intValue());
                    }
                });

                appContainer.addView(item);
            }
        }

        itemsHelp.recycle();
    }

    /**
     * If the entry has no resource id, url stays empty and the method returns without opening
     * anything. The cast requires the host activity to be a PMTProjActivityBase, whose isLocalHelp
     * flag is passed on to HelpData.
     */
    private void showHelpItem(final int index) {
        TypedArray itemsHelp = getResources().obtainTypedArray(R.array.help_content);
        final int resId = itemsHelp.getResourceId(index, 0);
        String url = "";
        String name = "";
        if (resId > 0) {
            String[] help = getResources().getStringArray(resId);
            name = help[0];
            url = help[1];
        }
        // Recycled before the empty-URL check, so the array is released on both paths.
        itemsHelp.recycle();
        if(url.isEmpty()) return;

        HelpData.openHelpPage(getContext(), name, url,((PMTProjActivityBase)getActivity()).isLocalHelp());
    }

    /**
     * Inserts two rows at indexes 0 and 1 so they stay above any help topic rows appended later.
     */
    protected void addCaption(View appView){
        ViewGroup appContainer = (ViewGroup) appView.findViewById(R.id.idHelpContent);

        LayoutInflater ltInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = ltInflater.inflate(R.layout.lv_item_help_feedback, null);
        TextView itemLabelFdCap = (TextView)item.findViewById(R.id.feedback_label);
        itemLabelFdCap.setText(getString(R.string.feedback_item_0));
        TextView itemLabelFdDescr = (TextView)item.findViewById(R.id.feedback_descr);
        itemLabelFdDescr.setText(getString(R.string.feedback_subitem_0));

        item.findViewById(R.id.feedbackItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              feedbackSendEmail();
            }
        });

        appContainer.addView(item,0);

        // The second row reuses the same inflater and local variables.
        item = ltInflater.inflate(R.layout.lv_item_help_feedback, null);
        itemLabelFdCap = (TextView)item.findViewById(R.id.feedback_label);
        itemLabelFdCap.setText(getString(R.string.feedback_item_1));

        itemLabelFdDescr = (TextView)item.findViewById(R.id.feedback_descr);
        itemLabelFdDescr.setText(getString(R.string.feedback_subitem_1));

        item.findViewById(R.id.feedbackItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackShowPlayMarket();
            }
        });

        appContainer.addView(item,1);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HelpFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The feedback rows first, then the help topic rows from loadHelp.
        addCaption(view);
        if (isHelpAvailable(getContext())) loadHelp(view);
    }
}
