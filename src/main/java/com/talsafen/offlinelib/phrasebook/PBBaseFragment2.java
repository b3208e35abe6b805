package com.talsafen.offlinelib.phrasebook;

import android.content.Context;
import android.media.MediaPlayer;

import androidx.fragment.app.FragmentManager;

import com.talsafen.offlinelib.BaseFragment;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.TTSEngine;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.io.File;

/**
 * Base of the phrase-book pages that live in a PBFragment (root list, tabs, phrase, search
 * results): they reach the active book and the page container through the manager, and a phrase
 * is spoken from its recorded audio or, without one, by the TTS engine.
 *
 * The recording of a phrase is
 * PhraseBookHelper.getAudioDirectory(ctx)/&lt;info.getAudioFileName()&gt;/&lt;phrase id&gt;.mp3
 * of the installed book of the phrase's language pair.
 */
public class PBBaseFragment2 extends BaseFragment {

    private static final String AUDIO_EXT = ".mp3";

    /**
     * One recording plays at a time; a new one stops the last.
     */
    private static MediaPlayer sPlayer = null;

    protected IPhrasebookManager mManager;

    public void setPBManager(IPhrasebookManager manager) {
        mManager = manager;
    }

    public IPhrasebookManager getPBManager() {
        return mManager;
    }

    public FragmentManager getPBFragmentManager() {
        return mManager.getPBFragmentManager();
    }

    /**
     * A page has no back steps of its own: the manager's back stack handles Back.
     */
    public Boolean onPBBackPressed() {
        return false;
    }

    /**
     * Plays the phrase's recording if there is one; else speaks the translation in the target
     * language; else speaks the transcription in the source language.
     */
    public void play(PhraseBookItem item) {
        play(getContext(), item);
    }

    /**
     * Whether the book of that pair has a recording of the phrase.
     */
    public boolean isExists(PhraseBook.Lang lang, int phraseId) {
        return isExists(getContext(), lang, phraseId);
    }

    /**
     * The transcription tells a reader of the source language how to say the translation, so it
     * can stand in for it when the source language can be spoken.
     */
    public boolean isSpeakTranscription(PhraseBookItem item) {
        return canSpeakTranscription(item);
    }

    static boolean canSpeakTranscription(PhraseBookItem item) {
        String transcription = item.getTranscription();
        return transcription != null && transcription.trim().length() > 0
                && TTSEngine.isLangAvailable(item.getLang().getSource());
    }

    static File getAudioFile(Context ctx, PhraseBook.Lang lang, int phraseId) {
        if (ctx == null || lang == null)
            return null;
        PhraseBookInfo info = PhraseBookHelper.getInstalledPhraseBookInfo(ctx, lang.getSource(), lang.getTarget());
        if (info == null)
            return null;
        return new File(PhraseBookHelper.getAudioDirectory(ctx) + "/" + info.getAudioFileName(), phraseId + AUDIO_EXT);
    }

    static boolean isExists(Context ctx, PhraseBook.Lang lang, int phraseId) {
        File file = getAudioFile(ctx, lang, phraseId);
        return file != null && file.isFile();
    }

    static void play(Context ctx, PhraseBookItem item) {
        PhraseBook.Lang lang = item.getLang();
        // 0 = not checked yet, 1 = there is a recording, 2 = none (see PBPhraseFragment)
        if (item.getIsAudio() == 0)
            item.setIsAudio(isExists(ctx, lang, item.getId()) ? (byte) 1 : (byte) 2);

        if (item.getIsAudio() == 1) {
            TTSEngine.speakStop();
            playFile(getAudioFile(ctx, lang, item.getId()));
        } else if (TTSEngine.isLangAvailable(lang.getTarget())) {
            stopPlayer();
            TTSEngine.speakText(ctx, item.getTranslation(), lang.getTarget(), null, null);
        } else if (canSpeakTranscription(item)) {
            stopPlayer();
            TTSEngine.speakText(ctx, item.getTranscription(), lang.getSource(), null, null);
        }
    }

    private static synchronized void playFile(File file) {
        stopPlayer();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (PBBaseFragment2.class) {
                        if (sPlayer == mp)
                            sPlayer = null;
                    }
                    mp.release();
                }
            });
            player.prepare();
            sPlayer = player;
            player.start();
        } catch (Exception e) {
            player.release();
            throw new RuntimeException("Can't play " + file, e);
        }
    }

    private static synchronized void stopPlayer() {
        if (sPlayer != null) {
            try {
                sPlayer.stop();
            } catch (IllegalStateException e) {
            }
            sPlayer.release();
            sPlayer = null;
        }
    }
}
