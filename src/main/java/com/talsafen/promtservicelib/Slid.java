/*
 * Maps each supported language to a numeric id, a short prefix, an RFC-style code and a Locale,
 * and converts between these forms. A static block fills lookup maps from values() when the class
 * loads, and the From* methods read those maps, falling back to Auto or Unknown on a miss. A
 * direction id packs two language ids into one int, with the target in the upper 16 bits and the
 * source in the lower 16. A direction prefix writes the two language prefixes back to back,
 * putting brackets around any prefix longer than one character. Display names are loaded lazily
 * from an Android string-array resource into a static map.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Slid {
	Auto(0, "a", "Auto"),
	Unknown(-1, "", ""),
	English(1, "e", "en", Locale.US),
	Russian(2, "r", "ru", new Locale("ru")),
	German(4, "g", "de", Locale.GERMAN),
	French(8, "f", "fr", Locale.FRENCH),
	Italian(0x10, "i", "it", Locale.ITALIAN),
	Spanish(0x20, "s", "es", new Locale("es")),
	Portuguese(0x40, "p", "pt", new Locale("pt")),
	Ukrainian(0x80, "u", "uk", new Locale("uk")),
	Lithuanian(0x100, "l", "lt", new Locale("lt")),
	Chinese(0x200, "zh-cn", "zh-cn", Locale.SIMPLIFIED_CHINESE, false),
	TChinese(0x400, "zh-tw", "zh-tw", Locale.TRADITIONAL_CHINESE, false),
	/**
	 * Entries built with the three-argument constructor get Locale.US, so these English variants
	 * report the same locale as English.
	 */
	EnglishUS(0x401, "en_us", "en_us"),
	EnglishGB(0x402, "en_gb", "en_gb"),

	Latvian(0x403, "lv", "lv", new Locale("lv")),
	Polish(0x404, "pl", "pl", new Locale("pl")),
	Kazakh(0x405, "kz", "kk", new Locale("kk"), false),
	Japanese(0x406, "ja", "ja", new Locale("ja")),
	Dutch(0x407, "nl", "nl", new Locale("nl")),
	Turkish(0x408, "t", "tr", new Locale("tr"), false),
	Swedish(0x409, "sv", "sv", new Locale("sv")),
	Norwegian(0x40a, "no", "no", new Locale("no")),
	Danish(0x40b, "da", "da", new Locale("da")),
	EnglishCA(0x40c, "en_ca", "en_ca"),
	Bulgarian(0x40d, "bg", "bg", new Locale("bg")),
	Finnish(0x40e, "fi", "fi", new Locale("fi")),
	Arabic(0x40f, "ar", "ar", new Locale("ar"), false),
	Korean(0x410, "ko", "ko", new Locale("ko")),
	SpanishMX(0x411, "es_mx", "es_mx", new Locale("es")),
	FrenchCA(0x412, "fr_ca", "fr_ca", Locale.FRENCH),
	EnglishAU(0x413, "en_au", "en_au"),
	Greek(0x417, "el", "el", new Locale("el"), false),
	Estonian(0x418, "et", "et", new Locale("et")),
	Hungarian(0x419, "hu", "hu", new Locale("hu")),
	Armenian(0x41a, "hy", "hy", new Locale("hy")),
	Georgian(0x41b, "ka", "ka", new Locale("ka")),
	Romanian(0x41c, "ro", "ro", new Locale("ro")),
	Slovak(0x41d, "sk", "sk", new Locale("sk")),
	Uzbek(0x41e, "uz", "uz", new Locale("uz")),
	Vietnamese(0x41f, "vi", "vi", new Locale("vi")),
	Azeri(0x420, "az", "az", new Locale("az")),
	Hebrew(0x421, "he", "he", new Locale("he")),
	Catalan(0x422, "ca", "ca", new Locale("ca"), false),
	Czech(0x423, "cs", "cs", new Locale("cs")),
	HaitianCreole(0x424, "ht", "ht", new Locale("ht")),
	Hindi(0x425, "hi", "hi", new Locale("hi")),
	HmongDaw(0x426, "mww", "mww", new Locale("mww")),
	Indonesian(0x427, "id", "id", new Locale("id")),
	Klingon(0x428, "tlh", "tlh", new Locale("tlh")),
	Klingon_pIqaD(0x429, "tlh_Qaak", "tlh_Qaak"),
	Malay(0x42a, "ms", "ms", new Locale("ms")),
	Maltese(0x42b, "mt", "mt", new Locale("mt")),
	Persian(0x42c, "fa", "fa", new Locale("fa")),
	Slovenian(0x42d, "sl", "sl", new Locale("sl")),
	Thai(0x42e, "th", "th", new Locale("th")),
	Urdu(0x42f, "ur", "ur", new Locale("ur")),
	Welsh(0x430, "cy", "cy", new Locale("cy")), ;

	/**
	 * Prefix keys are stored lower-cased, so "tlh_Qaak" is kept as "tlh_qaak" and is found only
	 * because FromPrefix lower-cases its input too.
	 */
	private static final Map<String, Slid> _indexPrefix = new HashMap<String, Slid>();
	private static final Map<Integer, Slid> _indexId = new HashMap<Integer, Slid>();
	private static final Map<String, Slid> _indexRfc = new HashMap<String, Slid>();
	private static final HashMap<Integer, String> _langName = new HashMap<Integer, String>();

	static {
		Slid[] slids = values();
		for (Slid lid : slids) {
			_indexPrefix.put(lid.Prefix().toLowerCase(), lid);
			_indexId.put(lid.Id(), lid);
			// Auto's key keeps its case, so "auto" still gives Unknown in FromRFCPrefix.
			_indexRfc.put(lid == Auto ? lid.RFCPrefix() : lid.RFCPrefix().toLowerCase(), lid);
		}
	}
	/**
	 * When empty, OCRPrefix falls back to the locale's three-letter code; only the six-argument
	 * constructor sets it.
	 */
	private String _ocrPrefix = "";

	Slid(int id, String prefix, String rfcPrefix) {
		this(id, prefix, rfcPrefix, Locale.US);
	}
	/**
	 * Field initializers, including those declared further down, run before this body, so they do
	 * not overwrite the values set here.
	 */
	Slid(int id, String prefix, String rfcPrefix, Locale locale) {
		_id = id;
		_prefix = prefix;
		_rfcPrefix = rfcPrefix;
		_locale = locale;
	}

	Slid(int id, String prefix, String rfcPrefix, Locale locale, boolean beta) {
		this(id, prefix, rfcPrefix, locale);
		_beta = beta;
	}

	Slid(int id, String prefix, String rfcPrefix, String ocrPrefix, Locale locale, boolean beta) {
		this(id, prefix, rfcPrefix, locale, beta);
		_ocrPrefix = ocrPrefix;
	}

	/**
	 * Example: "er" splits into "e" and "r", which give English (1) and Russian (2), so the result
	 * is (2 << 16) | 1 = 131073.
	 */
	public static int DirIdFromPrefix(String prefix) {
		String[] arr = getPrefixes(prefix);
		if (arr.length != 2)
			return 0;
		return MakeDirId(FromPrefix(arr[0]), FromPrefix(arr[1]));
	}

	/**
	 * Id 0 is answered without a lookup. An id not in the index, such as 0x414, gives Unknown, and
	 * -1 finds Unknown through the index.
	 */
	public static Slid FromId(int id) {
		if (id == 0)
			return Auto;
		if (!_indexId.containsKey(id))
			return Unknown;
		return _indexId.get(id);
	}

	public static Slid FromPrefix(String prefix) {
		prefix = prefix.toLowerCase();
		if (prefix.equalsIgnoreCase("j"))
			return Japanese;
		if (prefix.equalsIgnoreCase("zh"))
			return Chinese;
		// Retries with hyphens turned into underscores, so "en-US" becomes "en_us" and gives
		// EnglishUS. A prefix that matches neither form gives Auto, while FromRFCPrefix gives
		// Unknown in that case.
		if (!_indexPrefix.containsKey(prefix)) {
			// check for xx_XX prefix
			if (_indexPrefix.containsKey(prefix.replace("-", "_"))) {
				prefix = prefix.replace("-", "_");
			}
			if (!_indexPrefix.containsKey(prefix))
				return Auto;
		}
		return _indexPrefix.get(prefix);
	}

	public static Slid FromRFCPrefix(String prefix) {
		prefix = prefix.toLowerCase();
		if (prefix.equalsIgnoreCase("zh"))
			return Chinese;
		if (!_indexRfc.containsKey(prefix))
			return Unknown;
		return _indexRfc.get(prefix);
	}

	public static Slid GetSource(String prefix) {
		String[] arr = getPrefixes(prefix);
		if (arr.length != 2)
			return Slid.Unknown;
		return Slid.FromPrefix(arr[0]);
	}

	public static Slid GetTarget(String prefix) {
		String[] arr = getPrefixes(prefix);
		if (arr.length != 2)
			return Slid.Unknown;
		return Slid.FromPrefix(arr[1]);
	}

	public static int MakeDirId(Slid from, Slid to) {
		int dir = (to.Id() << 16);
		dir |= from.Id();
		return dir;
	}

	/**
	 * Reverses MakeDirId: 0x20001 yields English and Russian, written "er", and Chinese to English
	 * is written "[zh-cn]e", which getPrefixes can read back.
	 */
	public static String PrefixFromDirId(int dir) {
		int lid1 = dir & 0x0000FFFF;
		int lid2 = dir >> 16;
		Slid to = Slid.FromId(lid2);
		Slid from = Slid.FromId(lid1);
		String r = "";
		if (from.Prefix().length() > 1)
			r = "[" + from.Prefix() + "]";
		else
			r = from.Prefix();
		if (to.Prefix().length() > 1)
			r += "[" + to.Prefix() + "]";
		else
			r += to.Prefix();
		return r;
	}

	/**
	 * Uses the same split as PrefixFromDirId but joins the RFC codes with a hyphen, so 0x20001
	 * gives "en-ru".
	 */
	public static String RfcPrefixFromDirId(int dir) {
		int lid1 = dir & 0x0000FFFF;
		int lid2 = dir >> 16;
		Slid to = Slid.FromId(lid2);
		Slid from = Slid.FromId(lid1);
		String r = from.RFCPrefix() + "-" + to.RFCPrefix();
		return r;
	}

	/**
	 * A non-empty map means the names are already loaded. R.array.Langs lists string-array
	 * resource ids; each array holds a decimal language id at index 0 and a display name at index
	 * 1. Entries with resource id 0 are skipped.
	 */
	private static synchronized void fillLangNames(Context context) {
		if (_langName.size() > 0)
			return;

		TypedArray ar = context.getResources().obtainTypedArray(R.array.Langs);
		for (int i = 0; i < ar.length(); ++i) {
			int id = ar.getResourceId(i, 0);
			if (id > 0) {
				String[] arr = context.getResources().getStringArray(id);
				_langName.put(Integer.parseInt(arr[0]), arr[1]);
				String lang_iso = arr[2];
				String lang_iso3 = arr.length > 3 ? arr[3] : "";
			}
		}
	}

	/**
	 * Both methods lock the class, so a concurrent first call waits until loading ends. Returns
	 * null when no resource entry carries this language's id.
	 */
	public static synchronized String getLangName(Context context, Slid lngId) {
		if (_langName.size() == 0)
			fillLangNames(context);
		return _langName.get(lngId._id);
	}

	/**
	 * Reads two tokens, each either a single character or the text between '[' and the next ']'.
	 * For "[zh-cn]e", s1 is "zh-cn", l becomes 7 and s2 is "e". The input needs at least two
	 * characters, and anything after the second token is ignored.
	 */
	private static String[] getPrefixes(String prefix) {
		String s1, s2;
		int l = 0;
		if (prefix.charAt(0) != '[') {
			s1 = Character.toString(prefix.charAt(0));
			l = 1;
		} else {
			int pos = prefix.indexOf(']', 0);
			s1 = prefix.substring(1, pos);
			l = pos + 1;
		}
		if (prefix.charAt(l) != '[')
			s2 = Character.toString(prefix.charAt(l));
		else {
			int pos = prefix.indexOf(']', l);
			s2 = prefix.substring(l + 1, pos);
		}
		return new String[] { s1, s2 };
	}

	private Locale _locale = null;
	private boolean _beta = false;
	private int _id = 0;
	private String _prefix = "";
	private String _rfcPrefix = "";

	public int Id() {
		return _id;
	}

	public Locale Locale() {
		return _locale;
	}

	/**
	 * Example: Russian has no override, so its locale "ru" yields "rus", and entries using
	 * Locale.US yield "eng".
	 */
	public String OCRPrefix() {
		if (_ocrPrefix == null || _ocrPrefix.isEmpty())
			return _locale.getISO3Language();
		return _ocrPrefix;
	}

	public String Prefix() {
		return _prefix;
	}

	public String RFCPrefix() {
		return _rfcPrefix;
	}

	public boolean isBeta () { return _beta; }

	public String getLangName(Context context) {
		return Slid.getLangName(context, this);
	}
}
