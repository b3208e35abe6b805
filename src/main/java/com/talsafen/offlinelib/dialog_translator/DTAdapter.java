package com.talsafen.offlinelib.dialog_translator;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.TTSEngine;

import java.util.ArrayList;

/**
 * The rows of the dialog: each phrase is a balloon with what was said and its translation, on the
 * left in the first side's colour (dialog_translator_item_0) or on the right in the second side's
 * colour (dialog_translator_item_1). The speaker in a balloon says the translation again; it shows
 * only when the speech engine has the target language.
 * <p>
 * The adapter shows the list it is given (the cache's own list), so the owner changes that list
 * and then calls notifyDataSetChanged.
 */
public class DTAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ArrayList<DTItem> mItems;

    /**
     * @param activity the screen, whose inflater makes the rows
     * @param context used for speaking
     * @param connector not needed by the rows
     * @param items the phrases, oldest first
     */
    public DTAdapter(Activity activity, Context context, IPromtConnector connector, ArrayList<DTItem> items) {
        mContext = context;
        mInflater = activity.getLayoutInflater();
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public DTItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return DTItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DTItem item = getItem(position);

        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(item.getType() == DTItemType.First
                    ? R.layout.dialog_translator_item_0 : R.layout.dialog_translator_item_1, parent, false);
        }

        ((TextView) v.findViewById(R.id.dtSource)).setText(item.getSource());
        ((TextView) v.findViewById(R.id.dtTranslation)).setText(item.getTranslation());

        ImageView speak = (ImageView) v.findViewById(R.id.dtSpeak);
        boolean canSpeak = !item.getTranslation().isEmpty()
                && TTSEngine.isLangAvailable(item.getTrgLangId());
        speak.setVisibility(canSpeak ? View.VISIBLE : View.GONE);
        speak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.speakTranslation(mContext);
            }
        });

        return v;
    }
}
