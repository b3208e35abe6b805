/*
 * Supplies drawer rows as maps built by addArrayItem and draws each row in colours chosen for it.
 * Each map holds an icon, a title, a KEY_ID, a selectable flag and an optional background and text
 * colour. A row whose icon is 0 is a spacer that is disabled and stretched to fill the leftover
 * height. getView gives the active colour and selected background to the row whose id equals
 * mSelectItem when that row is selectable. Lookups by id scan the list, while lookups by position
 * treat -1 as position 0.
 */
package com.talsafen.drawermenu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talsafen.promtservicelib.PMTUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySimpleAdapter extends SimpleAdapter {
    public static final String KEY_IMG = "KEY_IMG";
    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_ID = "KEY_ID";
    public static final String KEY_SELECTED = "KEY_SELECTED";
    public static final String ITEM_COLOR = "ITEM_COLOR";
    public static final String ITEM_BG = "ITEM_BG";

    /**
     * The same list given to the superclass, kept for direct lookups of ids, titles and colours.
     */
    List<? extends Map<String, ?>> mData;
    /**
     * Holds a row id (KEY_ID), not a position.
     */
    int mSelectItem = 0;
    /**
     * Height of a normal row, taken from the first spacer's layout params and reused after that.
     */
    int itemHeight = 0;
    int active_color = R.color.lv_item_selected_color;
    Context _ctx = null;

    public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mData = data;
        _ctx = context;
    }

    public static void addArrayItem(ArrayList<HashMap<String, Object>> list,
                                    int image, String name, int id, boolean can_select,
                                    int background, int color) {
        HashMap<String, Object> item;
        item = new HashMap<String, Object>();
        item.put(KEY_IMG, image);
        item.put(KEY_TITLE, name);
        item.put(KEY_ID, id);
        item.put(KEY_SELECTED, can_select);
        // Passing -1 leaves the key out, so getItemBackground and getItemColor fall back to their
        // defaults.
        if (-1 != background) item.put(ITEM_BG, background);
        if (-1 != color) item.put(ITEM_COLOR, color);
        list.add(item);
    }

    /**
     * Leftover height for a spacer row is the parent height minus every other row with its
     * divider, minus the header; for example parent 800 px, itemHeight 48, divider 2, 6 rows and
     * header 100 give 800 - 50*5 - 100 = 450.
     */
    private int getHeightSpace(ViewGroup parent) {
        int h;
        int footerHeight = 0;
        int dividerHeight;
        h = parent.getHeight();
        if (parent instanceof ListView) {
            dividerHeight = ((ListView) parent).getDividerHeight();
            View footerView = parent.findViewById(R.id.offline_head);
            if (footerView != null) {
                footerHeight = footerView.getHeight();
            }
        } else {
            dividerHeight = 1;
        }
        // When no offline header is found, the login header is measured instead.
        if (footerHeight == 0) {
            View footerView = parent.findViewById(R.id.lvHeader);
            if (footerView != null)
                footerHeight = footerView.getHeight();
        }
        return h - (itemHeight + dividerHeight) * (getCount() - 1) - footerHeight;
    }

    private String getTitle(int pos) {
        return (String) mData.get(pos).get(KEY_TITLE);
    }

    private boolean isSpaceItem(int pos) {
        // KEY_IMG must hold an Integer or this cast fails.
        return (Integer) mData.get(pos).get(KEY_IMG) == 0;
    }

    public int getId(int position) {
        int pos = position == -1 ? 0 : position;
        return (Integer) mData.get(pos).get(KEY_ID);
    }

    public int getItemBackground(int position) {
        if (position == -1) {
            position = 0;
        }
        if (mData.get(position).containsKey(ITEM_BG)) {
            return (Integer) mData.get(position).get(ITEM_BG);
        }
        return R.color.lv_item_background;
    }

    public int getItemColor(int position) {
        if (position == -1) {
            position = 0;
        }
        if (mData.get(position).containsKey(ITEM_COLOR)) {
            return (Integer) mData.get(position).get(ITEM_COLOR);
        }
        return R.color.lv_item_color;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup.LayoutParams params;
        // Below API 11 recycled views are never reused.
        if (!PMTUtils.isAPI11plus()) convertView = null;
        View v = super.getView(position, convertView, parent);
        if (isSpaceItem(position) && v != null ) {
            params = v.getLayoutParams();
            if (itemHeight == 0)
                itemHeight = params.height;
            params.height = getHeightSpace(parent);
            // Clamps the height to 20 px so a negative or tiny leftover still leaves a visible
            // spacer.
            if (params.height < 20)
                params.height = 20;
            // A new spacer row uses the divider layout instead of the SimpleAdapter row and keeps
            // the computed height.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_view_divider, null);
            }
            v.setLayoutParams(params);
        }

        int item_color = getItemColor(position);
        int item_backgd = getItemBackground(position);

        // The selected look needs both a matching id and a selectable row.
        if ((getId(position) == mSelectItem) && hasSelected(getId(position))) {
            item_color = active_color;
            item_backgd = R.color.lv_item_selected;
        }
        int name_color = _ctx.getResources().getColor(item_color);

        // Multiply mode tints the icon with the same colour as the title text.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(name_color, PorterDuff.Mode.MULTIPLY);

        TextView titleItem;
        ImageView iconItem;
        iconItem = (ImageView) v.findViewById(R.id.iconItem);
        if (iconItem != null) {
            iconItem.setColorFilter(colorFilter);
        }
        titleItem = (TextView) v.findViewById(R.id.titleItem);
        if (titleItem != null) titleItem.setTextColor(_ctx.getResources().getColor(item_color));
        v.setBackgroundResource(item_backgd);
        return v;
    }

    public boolean hasSelected(int id) {
        // Returns the flag of the first row with this id; an id that no row has counts as
        // selectable.
        for (Map<String, ?> item : mData) {
            if ((Integer) item.get(KEY_ID) == id) {
                return (Boolean) item.get(KEY_SELECTED);
            }
        }
        return true;
    }

    public boolean isEnabled(int position) {
        // Spacer rows cannot be clicked or focused.
        if (isSpaceItem(position)) {
            return false;
        }
        return super.isEnabled(position);
    }

    public void setActiveItemColor(int color_id) {
        active_color = color_id;
    }

    public void setSelect(int id) {
        mSelectItem = id;
    }
}
