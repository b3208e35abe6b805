/*
 * Supplies a push-message broadcast name and overridable hooks whose defaults return the
 * status-bar icon and do nothing.
 */
package com.talsafen.push;

import android.content.Context;
import android.content.Intent;

import com.talsafen.promtservicelib.R;

public class PromtParseReceiver {

    public static final String BROADCAST_PUSH_MSG = PromtParseReceiver.class.getName() + "_push_msg";

    protected int getSmallIconId(Context context, Intent intent) {
        return R.drawable.statusbaricon;
    }

    /**
     * Empty by default; subclasses override it to act on a received push.
     */
    protected void onPushReceive(Context context, Intent intent) {
    }

    protected void onPushOpen(Context context, Intent intent) {
    }

}
