/*
 * Shows one phrase-book entry with its caption and its Speak and Show actions, and keeps only ids
 * so that the entry can be found again after state is restored. The constructor records the item
 * and section objects together with the item id, the language pair and the section id. onSave and
 * onRestore carry only those ids and strings, so after a restore onCreateView reloads the item
 * from the book for the pair and finds the section by id under that book's root. The view is then
 * filled from whichever item was resolved.
 */
package com.talsafen.offlinelib.phrasebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.TTSEngine;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;

/**
 * One phrase with its translation and transcription, captioned with its section's name when a
 * section is given. "Speak" plays it (see PBBaseFragment2.play), "Show" opens the translation
 * full screen.
 */
public class PhraseView extends BaseView {

    private static final String KEY_ITEM = "item";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_TARGET = "target";
    private static final String KEY_SECTION = "section";

    /**
     * The objects are not saved; only the ids and language strings below survive onSave and
     * onRestore.
     */
    private PhraseBookItem mItem;
    private PhraseBookSection mSection;
    /**
     * Stays 0 for a null item, and onCreateView treats 0 as nothing to reload.
     */
    private int mItemId;
    private String mSource;
    private String mTarget;
    /**
     * -1 means no section; onCreateView searches for a section only when the id is 0 or more.
     */
    private int mSectionId = -1;

    PhraseView() {
    }

    /**
     * item may be null (a phrase that is in no installed book): the page is then empty.
     */
    public PhraseView(PhraseBookItem item, PhraseBookSection section) {
        mItem = item;
        mSection = section;
        if (item != null) {
            mItemId = item.getId();
            mSource = item.getLang().getSource();
            mTarget = item.getLang().getTarget();
        }
        if (section != null)
            mSectionId = section.getId();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, PBBaseFragment owner) {
        final Context ctx = owner.getContext();
        // Reloads only when the object is gone but an id was saved, as after onRestore; if no book
        // exists for the pair, mItem stays null and the page stays empty.
        if (mItem == null && mItemId != 0) {
            PhraseBook book = PhraseBookHelper.getPhraseBook(ctx, PhraseBook.Lang.parseLang(mSource, mTarget));
            if (book != null) {
                mItem = book.getItem(mItemId);
                if (mSectionId >= 0)
                    mSection = findSection(book.getRootSection(), mSectionId);
            }
        }
        // The click listeners capture this copy, so they act on the item resolved here.
        final PhraseBookItem item = mItem;

        View v = inflater.inflate(R.layout.pb_phrase, null);
        v.setLayoutParams(matchParent());
        // A PhraseView opened from search results has no section, so it gets no caption row.
        boolean hasCaption = mSection != null && mSection.getName() != null && !mSection.getName().isEmpty();
        v.findViewById(R.id.layoutCaption).setVisibility(hasCaption ? View.VISIBLE : View.GONE);
        if (hasCaption)
            ((TextView) v.findViewById(R.id.caption)).setText(mSection.getName());

        View speak = v.findViewById(R.id.labelSpeak);
        View show = v.findViewById(R.id.labelShow);
        // With no item, the text views keep whatever the layout gives them and both actions are
        // hidden.
        if (item == null) {
            speak.setVisibility(View.GONE);
            show.setVisibility(View.GONE);
            return v;
        }
        ((TextView) v.findViewById(R.id.source)).setText(item.getPhrase());
        ((TextView) v.findViewById(R.id.translation)).setText(item.getTranslation());
        ((TextView) v.findViewById(R.id.transcription)).setText(item.getTranscription());

        // getIsAudio caches the audio lookup: 0 is unknown, and it becomes 1 when
        // PBBaseFragment2.isExists finds audio, else 2, so the check runs once per item object.
        if (item.getIsAudio() == 0)
            item.setIsAudio(PBBaseFragment2.isExists(ctx, item.getLang(), item.getId()) ? (byte) 1 : (byte) 2);
        // Speak is offered for recorded audio, for a target language the TTS engine has, or for a
        // transcription that can be spoken.
        boolean canSpeak = item.getIsAudio() == 1
                || TTSEngine.isLangAvailable(item.getLang().getTarget())
                || PBBaseFragment2.canSpeakTranscription(item);
        speak.setVisibility(canSpeak ? View.VISIBLE : View.GONE);
        speak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from playback is printed and swallowed, so it never leaves the
                // click handler.
                try {
                    PBBaseFragment2.play(ctx, item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the translation text is passed to the full-screen activity.
                Intent i = new Intent(ctx, ShowTextActivity.class);
                i.putExtra(ShowTextActivity.EXTRA_TARGET_TEXT, item.getTranslation());
                ctx.startActivity(i);
            }
        });
        return v;
    }

    @Override
    protected void onSave(Bundle state) {
        state.putInt(KEY_ITEM, mItemId);
        state.putString(KEY_SOURCE, mSource);
        state.putString(KEY_TARGET, mTarget);
        // The -1 for no section is saved as well, so the restored value keeps that meaning.
        state.putInt(KEY_SECTION, mSectionId);
    }

    @Override
    protected void onRestore(Bundle state) {
        // Bundle.getInt returns 0 for a missing key, which onCreateView reads as no item; the
        // section is read with -1 as its default to match the no-section value.
        mItemId = state.getInt(KEY_ITEM);
        mSource = state.getString(KEY_SOURCE);
        mTarget = state.getString(KEY_TARGET);
        mSectionId = state.getInt(KEY_SECTION, -1);
    }
}
