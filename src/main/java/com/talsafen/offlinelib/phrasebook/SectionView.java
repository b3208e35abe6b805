/*
 * Shows one section as a single list whose first subCount rows are its subsections and whose other
 * rows are its phrases. Only the section id is saved; after a restore onCreateView finds the
 * section again under the book's root. The two counts are read once when the view is created, and
 * getItem, getView and the click listener all map a position the same way: below subCount it is a
 * subsection index, otherwise position - subCount is a phrase index.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookSection;

/**
 * One section: its subsections first, then its phrases. A subsection opens through the owner, a
 * phrase as a PhraseView.
 */
public class SectionView extends BaseView {

    private static final String KEY_SECTION = "section";

    /**
     * Survives onSave and onRestore; mSection does not and is looked up again from this id.
     */
    private int mSectionId;
    private PhraseBookSection mSection;

    SectionView() {
    }

    public SectionView(PhraseBookSection section) {
        mSection = section;
        // The section is dereferenced here, so this constructor cannot take null.
        mSectionId = section.getId();
    }

    @Override
    protected View onCreateView(final LayoutInflater inflater, final PBBaseFragment owner) {
        // After a restore the object is gone; with no book, findSection is given a null root.
        if (mSection == null) {
            PhraseBook book = owner.getPhraseBook();
            mSection = findSection(book != null ? book.getRootSection() : null, mSectionId);
        }
        final PhraseBookSection section = mSection;

        View v = inflater.inflate(R.layout.pb_section2, null);
        v.setLayoutParams(matchParent());
        v.findViewById(R.id.noRecords).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.caption)).setText(section != null ? section.getName() : "");

        // Example: 3 subsections and 5 phrases give 8 rows, and position 4 is phrase 1.
        final int subCount = section != null ? section.getSubSectionCount() : 0;
        final int itemCount = section != null ? section.getItemCount() : 0;
        ListView list = (ListView) v.findViewById(R.id.listViewSection);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return subCount + itemCount;
            }

            @Override
            public Object getItem(int position) {
                return position < subCount ? section.getSubSection(position) : section.getItem(position - subCount);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                // Two view types make the ListView hand subsection rows and phrase rows back only
                // to their own kind, so a recycled convertView always has the right layout.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return position < subCount ? 0 : 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (position < subCount) {
                    PhraseBookSection sub = section.getSubSection(position);
                    View row = convertView != null ? convertView : inflater.inflate(R.layout.pb_section_line, parent, false);
                    // Rows at this level hide the image.
                    row.findViewById(R.id.section_image).setVisibility(View.GONE);
                    ((TextView) row.findViewById(R.id.section_name)).setText(sub.getName());
                    ((TextView) row.findViewById(R.id.section_description)).setText(sub.getDescription());
                    return row;
                }
                View row = convertView != null ? convertView : inflater.inflate(R.layout.pb_lv_item, parent, false);
                bindPhraseRow(row, section.getItem(position - subCount));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < subCount)
                    owner.onClickSection(section.getSubSection(position));
                else
                    owner.showView(new PhraseView(section.getItem(position - subCount), section));
            }
        });
        return v;
    }

    @Override
    protected void onSave(Bundle state) {
        state.putInt(KEY_SECTION, mSectionId);
    }

    @Override
    protected void onRestore(Bundle state) {
        // A missing key reads as 0.
        mSectionId = state.getInt(KEY_SECTION);
    }
}
