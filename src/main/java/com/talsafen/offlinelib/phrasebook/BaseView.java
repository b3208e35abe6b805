package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

/**
 * One page of the view-based phrase-book screens (PBPhoneFragment, PBTabletFragment): the owner
 * stacks these and shows one at a time. A page keeps only ids of what it shows, so that it can be
 * saved in a Bundle and made again from it; the book items are looked up when it is created.
 */
public abstract class BaseView {

    private static final String KEY_CLASS = "BaseView.class";

    private View mView;
    protected PBBaseFragment mOwner;

    /**
     * Builds the page's view for owner; the owner adds it to its layout.
     */
    public View Create(PBBaseFragment owner) {
        mOwner = owner;
        mView = onCreateView(LayoutInflater.from(owner.getContext()), owner);
        return mView;
    }

    public View getView() {
        return mView;
    }

    protected abstract View onCreateView(LayoutInflater inflater, PBBaseFragment owner);

    protected void onSave(Bundle state) {
    }

    protected void onRestore(Bundle state) {
    }

    public static Bundle saveView(BaseView view) {
        if (view == null)
            return null;
        Bundle state = new Bundle();
        state.putString(KEY_CLASS, view.getClass().getName());
        view.onSave(state);
        return state;
    }

    /**
     * Null for a null or unreadable state.
     */
    public static BaseView restoreView(Bundle state) {
        if (state == null)
            return null;
        try {
            BaseView view = (BaseView) Class.forName(state.getString(KEY_CLASS)).getDeclaredConstructor().newInstance();
            view.onRestore(state);
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The section with that id in the tree under root, or null.
     */
    static PhraseBookSection findSection(PhraseBookSection root, int id) {
        if (root == null)
            return null;
        if (root.getId() == id)
            return root;
        for (int i = 0; i < root.getSubSectionCount(); i++) {
            PhraseBookSection found = findSection(root.getSubSection(i), id);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Fills a pb_lv_item row.
     */
    static void bindPhraseRow(View row, PhraseBookItem item) {
        ((TextView) row.findViewById(R.id.source)).setText(item.getPhrase());
        ((TextView) row.findViewById(R.id.translation)).setText(item.getTranslation());
        ((TextView) row.findViewById(R.id.transcription)).setText(item.getTranscription());
    }

    static ViewGroup.LayoutParams matchParent() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
