package com.talsafen.promtservicelib;

/**
 * One phrase of a phrase book: the phrase in the source language, its translation and a
 * transcription of the translation for the source-language reader.
 */
public class PhraseBookItem {
	private final int id;
	private final String phrase;
	private final String translation;
	private final String transcription;
	private final PhraseBook.Lang lang;
	/** 0 = not checked yet, 1 = an audio file exists, 2 = no audio file. */
	private byte isAudio = 0;

	PhraseBookItem(int id, String phrase, String translation, String transcription, PhraseBook.Lang lang) {
		this.id = id;
		this.phrase = phrase;
		this.translation = translation;
		this.transcription = transcription;
		this.lang = lang;
	}

	/**
	 * The global phrase id.
	 */
	public int getId() {
		return id;
	}

	public String getPhrase() {
		return phrase;
	}

	public String getTranslation() {
		return translation;
	}

	public String getTranscription() {
		return transcription;
	}

	public PhraseBook.Lang getLang() {
		return lang;
	}

	public byte getIsAudio() {
		return isAudio;
	}

	public void setIsAudio(byte isAudio) {
		this.isAudio = isAudio;
	}
}
