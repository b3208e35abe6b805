package com.talsafen.promtservicelib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One installed phrase book (one language pair), read completely into memory when it is opened.
 *
 * The book is an SQLite database installed at
 * DataLocationManager.getDatabasePath(ctx, info.getTextFileName()) (for example "pb_en_ru.db").
 * Its schema:
 *
 * <pre>
 * CREATE TABLE META (name TEXT PRIMARY KEY, value TEXT);
 *     -- rows "source" and "target" (RFC prefixes such as "en", "ru") and "version"
 * CREATE TABLE SECTIONS (id INTEGER PRIMARY KEY, parent INTEGER NOT NULL, name TEXT NOT NULL,
 *                        descr TEXT, ord INTEGER NOT NULL);
 *     -- parent 0 = top-level section (the root, id 0, is not stored); ord orders siblings
 * CREATE TABLE PHRASES (id INTEGER PRIMARY KEY, section INTEGER NOT NULL, phrase TEXT NOT NULL,
 *                       translation TEXT NOT NULL, transcription TEXT, ord INTEGER NOT NULL);
 *     -- id is the global phrase id (the same id in every book for the same phrase);
 *     -- phrase is in the source language, translation in the target language, transcription
 *     -- tells the source-language reader how to pronounce the translation; ord orders the
 *     -- phrases of a section
 * </pre>
 *
 * Top-level section ids also name the section icons (drawables t&lt;id&gt; / t2_&lt;id&gt;). Phrase audio,
 * when a book has it, lies in PhraseBookHelper.getAudioDirectory(ctx)/&lt;audio folder&gt;/&lt;phrase id&gt;.mp3.
 */
public class PhraseBook {

	/**
	 * Language pairs of the phrase books the content server offers. The constant name is
	 * SOURCE_TARGET in upper-case RFC prefixes, so "EN-RU".replace("-", "_") names EN_RU.
	 */
	public enum Lang {
		EN_RU("en", "ru"),
		RU_EN("ru", "en"),
		DE_RU("de", "ru"),
		RU_DE("ru", "de"),
		FR_RU("fr", "ru"),
		RU_FR("ru", "fr"),
		IT_RU("it", "ru"),
		RU_IT("ru", "it"),
		ES_RU("es", "ru"),
		RU_ES("ru", "es"),
		PT_RU("pt", "ru"),
		RU_PT("ru", "pt"),
		AR_RU("ar", "ru"),
		RU_AR("ru", "ar"),
		TR_RU("tr", "ru"),
		RU_TR("ru", "tr"),
		FI_RU("fi", "ru"),
		RU_FI("ru", "fi"),
		EN_DE("en", "de"),
		DE_EN("de", "en"),
		EN_FR("en", "fr"),
		FR_EN("fr", "en"),
		EN_ES("en", "es"),
		ES_EN("es", "en"),
		EN_IT("en", "it"),
		IT_EN("it", "en");

		private final String source;
		private final String target;

		Lang(String source, String target) {
			this.source = source;
			this.target = target;
		}

		public String getSource() {
			return source;
		}

		public String getTarget() {
			return target;
		}

		/**
		 * "src-tgt", for example "en-ru".
		 */
		@Override
		public String toString() {
			return source + "-" + target;
		}

		/**
		 * Case-insensitive; null for a null part or a pair that has no constant.
		 */
		public static Lang parseLang(String src, String tgt) {
			if (src == null || tgt == null)
				return null;
			for (Lang lang : values()) {
				if (lang.source.equalsIgnoreCase(src) && lang.target.equalsIgnoreCase(tgt))
					return lang;
			}
			return null;
		}
	}

	private final Lang lang;
	private final PhraseBookSection rootSection;
	private final Map<Integer, PhraseBookItem> items = new HashMap<Integer, PhraseBookItem>();
	private final Map<Integer, PhraseBookSection> itemSections = new HashMap<Integer, PhraseBookSection>();

	/**
	 * Reads the whole book of the installed phrase book described by info. Throws an
	 * SQLiteException when the database is missing or not a phrase book.
	 */
	public PhraseBook(Context context, PhraseBookInfo info) {
		lang = Lang.parseLang(info.getSource(), info.getTarget());
		rootSection = new PhraseBookSection(0, "", "", null);
		File dbFile = DataLocationManager.getDatabasePath(context, info.getTextFileName());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		try {
			readSections(db);
			readPhrases(db);
		} finally {
			db.close();
		}
	}

	private void readSections(SQLiteDatabase db) {
		Map<Integer, PhraseBookSection> sections = new HashMap<Integer, PhraseBookSection>();
		Map<Integer, Integer> parents = new HashMap<Integer, Integer>();
		ArrayList<PhraseBookSection> ordered = new ArrayList<PhraseBookSection>();
		sections.put(0, rootSection);

		Cursor c = db.rawQuery("SELECT id, parent, name, descr FROM SECTIONS ORDER BY parent, ord, id", null);
		try {
			while (c.moveToNext()) {
				PhraseBookSection section = new PhraseBookSection(c.getInt(0),
						c.getString(2), c.isNull(3) ? "" : c.getString(3), null);
				sections.put(section.getId(), section);
				parents.put(section.getId(), c.getInt(1));
				ordered.add(section);
			}
		} finally {
			c.close();
		}

		// Linked after reading, so a child may come before its parent in the table. A section whose
		// parent does not exist hangs under the root.
		for (PhraseBookSection section : ordered) {
			PhraseBookSection parent = sections.get(parents.get(section.getId()));
			if (parent == null || parent == section)
				parent = rootSection;
			section.setParent(parent);
			parent.addSubSection(section);
		}
	}

	private void readPhrases(SQLiteDatabase db) {
		Map<Integer, PhraseBookSection> sections = new HashMap<Integer, PhraseBookSection>();
		collectSections(rootSection, sections);

		Cursor c = db.rawQuery("SELECT id, section, phrase, translation, transcription FROM PHRASES ORDER BY section, ord, id", null);
		try {
			while (c.moveToNext()) {
				PhraseBookSection section = sections.get(c.getInt(1));
				if (section == null)
					continue;
				PhraseBookItem item = new PhraseBookItem(c.getInt(0), c.getString(2), c.getString(3),
						c.isNull(4) ? "" : c.getString(4), lang);
				section.addItem(item);
				items.put(item.getId(), item);
				itemSections.put(item.getId(), section);
			}
		} finally {
			c.close();
		}
	}

	private static void collectSections(PhraseBookSection section, Map<Integer, PhraseBookSection> map) {
		map.put(section.getId(), section);
		for (int i = 0; i < section.getSubSectionCount(); i++)
			collectSections(section.getSubSection(i), map);
	}

	public Lang getLang() {
		return lang;
	}

	/**
	 * The root (id 0); its subsections are the top-level sections.
	 */
	public PhraseBookSection getRootSection() {
		return rootSection;
	}

	/**
	 * By global phrase id; null when the phrase is not in this book.
	 */
	public PhraseBookItem getItem(int phraseId) {
		return items.get(phraseId);
	}

	/**
	 * The section holding the phrase; null when the phrase is not in this book.
	 */
	public PhraseBookSection getPhraseBookItemSection(int phraseId) {
		return itemSections.get(phraseId);
	}

	/**
	 * All phrases, in book order, where the text is a whole word of the phrase or of the
	 * translation (ignoring case), or where the phrase starts with the text. Blank text finds
	 * nothing.
	 */
	public ArrayList<PhraseBookItem> findItems(String text) {
		ArrayList<PhraseBookItem> result = new ArrayList<PhraseBookItem>();
		if (text == null || text.trim().isEmpty())
			return result;
		String filter = text.trim().toLowerCase(Locale.getDefault());
		Pattern word = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(filter) + "(?![\\p{L}\\p{N}])");
		findItems(rootSection, filter, word, result);
		return result;
	}

	private static void findItems(PhraseBookSection section, String filter, Pattern word, ArrayList<PhraseBookItem> result) {
		for (int i = 0; i < section.getItemCount(); i++) {
			PhraseBookItem item = section.getItem(i);
			String phrase = item.getPhrase().toLowerCase(Locale.getDefault());
			String translation = item.getTranslation().toLowerCase(Locale.getDefault());
			if (phrase.startsWith(filter) || word.matcher(phrase).find() || word.matcher(translation).find())
				result.add(item);
		}
		for (int i = 0; i < section.getSubSectionCount(); i++)
			findItems(section.getSubSection(i), filter, word, result);
	}
}
