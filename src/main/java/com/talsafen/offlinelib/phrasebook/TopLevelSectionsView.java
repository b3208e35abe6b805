/*
 * Lists the subsections of the book's root, each row with an image, name, description and pointer,
 * and draws one row as selected. The selected index is the only state saved. select stores it and
 * redraws the rows, and a tap both selects the row and asks the owner to open that section. The
 * root is taken from the owner's book when the view is created; with no book the list is empty.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookSection;

/**
 * The list of the book's top-level sections; a tap marks the row and opens the section through
 * the owner.
 */
public class TopLevelSectionsView extends BaseView {

    private static final String KEY_SELECTED = "selected";

    /**
     * -1 is no selection; onRestore uses the same default.
     */
    private int mSelected = -1;
    /**
     * Kept so that select can redraw; before onCreateView it is null and select only stores the
     * index.
     */
    private ListView mList;

    public TopLevelSectionsView() {
    }

    /**
     * Marks the row at pos (-1: none).
     */
    public void select(int pos) {
        mSelected = pos;
        if (mList != null)
            mList.invalidateViews();
    }

    @Override
    protected View onCreateView(final LayoutInflater inflater, final PBBaseFragment owner) {
        PhraseBook book = owner.getPhraseBook();
        final PhraseBookSection root = book != null ? book.getRootSection() : null;

        mList = new ListView(owner.getContext());
        mList.setLayoutParams(matchParent());
        mList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return root != null ? root.getSubSectionCount() : 0;
            }

            @Override
            public Object getItem(int position) {
                // getCount is 0 when root is null, so the list never calls this or getView without
                // a root.
                return root.getSubSection(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PhraseBookSection section = root.getSubSection(position);
                // A fresh row is inflated each time and convertView is ignored, because selected
                // and plain rows use different layouts while the adapter declares a single view
                // type.
                View v = inflater.inflate(position == mSelected ? R.layout.pb_section_selected_line : R.layout.pb_section_line, parent, false);
                // The image is looked up by name: section id 12 gives drawable "t12"; a name that
                // is not found yields 0, and then t700 is used.
                int resId = owner.getResources().getIdentifier("t" + section.getId(), "drawable", owner.getActivity().getPackageName());
                ((ImageView) v.findViewById(R.id.section_image)).setImageResource(resId != 0 ? resId : R.drawable.t700);
                ((TextView) v.findViewById(R.id.section_name)).setText(section.getName());
                ((TextView) v.findViewById(R.id.section_description)).setText(section.getDescription());
                ((ImageView) v.findViewById(R.id.section_pointer_image)).setImageResource(R.drawable.pb_top_level_sections_pointer);
                return v;
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is marked before the owner is asked to open its section.
                select(position);
                owner.onClickSection(root.getSubSection(position));
            }
        });
        return mList;
    }

    @Override
    protected void onSave(Bundle state) {
        state.putInt(KEY_SELECTED, mSelected);
    }

    @Override
    protected void onRestore(Bundle state) {
        mSelected = state.getInt(KEY_SELECTED, -1);
    }
}
