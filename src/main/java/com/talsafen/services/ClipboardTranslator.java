/*
 * Translates one text outside the translator screen (copied text for InterceptClipboardService,
 * the text of TextActivityBase, a history entry translated again) through the connector that a
 * subclass names. The connector's active direction and template are borrowed for the one call and
 * put back afterwards, so the translator screen keeps its own choice.
 */
package com.talsafen.services;

import android.content.Context;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.WordTranlationResultParser;

public abstract class ClipboardTranslator implements InterceptClipboardService.SvcTranslate {

	/**
	 * The connector of the last translate call and whether that translation was made offline;
	 * getActiveDirId and isOffline have no context of their own, so they answer from these.
	 */
	private volatile IPromtConnector lastConnector = null;
	private volatile boolean lastOffline = false;

	/**
	 * The connector used for translating; a subclass takes it from its application.
	 */
	public abstract IPromtConnector getConnector(final Context context);

	/**
	 * Translates text in the direction of prefix (Slid.PrefixFromDirId form), or in the
	 * connector's active direction when prefix is null, with template when it is given. The
	 * result's prefix is the direction really used (with an Auto source, the detected one). For
	 * a word the result's translation is a short readable text (the first translations of each
	 * article) and raw_translation the dictionary answer; for a text both are the translation.
	 */
	@Override
	public ClipboardTranslateResult translate(final Context context, final String prefix_string, final String source_text, final String template) throws PromtServiceException {
		final IPromtConnector connector = getConnector(context);
		Pair<String, Boolean> answer;
		int dirId;
		synchronized (connector) {
			final Pair<Integer, Integer> oldDir = connector.getActiveDirection();
			final String oldTpl = connector.getActiveTpl();
			boolean changeDir = false;
			try {
				if (prefix_string != null) {
					final int src = Slid.GetSource(prefix_string).Id();
					final int trg = Slid.GetTarget(prefix_string).Id();
					changeDir = src != oldDir.left || trg != oldDir.right;
					if (changeDir)
						connector.setActiveDirection(src, trg, false);
				}
				if (template != null)
					connector.setActiveTpl(template);

				answer = connector.translateText(source_text);
				lastConnector = connector;
				lastOffline = connector.isTranslateOffline();

				final Pair<Integer, Integer> used = connector.getActiveDirection();
				dirId = Slid.MakeDirId(Slid.FromId(used.left), Slid.FromId(used.right));
			} finally {
				// An Auto source is replaced by the detected one during the call, so the direction
				// is put back whenever it differs, not only when it was changed here.
				final Pair<Integer, Integer> now = connector.getActiveDirection();
				if (changeDir || now.left.intValue() != oldDir.left.intValue() || now.right.intValue() != oldDir.right.intValue())
					connector.setActiveDirection(oldDir.left, oldDir.right, false);
				connector.setActiveTpl(oldTpl);
			}
		}

		final String prefix = Slid.PrefixFromDirId(dirId);
		final String raw = answer.left == null ? "" : answer.left;
		final boolean isWord = answer.right != null && answer.right;
		if (!isWord)
			return new ClipboardTranslateResult(raw, prefix, false, raw);

		String shortText = getShortTranslation(context, source_text, raw, dirId);
		// An answer that is not a dictionary article is shown as it came.
		if (shortText.length() == 0)
			shortText = raw;
		return new ClipboardTranslateResult(shortText, prefix, true, raw);
	}

	/**
	 * The short text of a dictionary answer (PMTActivityHelper.shortTranslation). Empty when
	 * nothing was parsed.
	 */
	protected String getShortTranslation(final Context context, final String source, final String raw, final int dirId) {
		final WordTranlationResultParser parser = new WordTranlationResultParser(context.getResources(), R.array.PartsSpeech);
		if (!parser.parseResult(source, raw, Integer.toString(dirId)))
			return "";
		return PMTActivityHelper.shortTranslation(parser.getWordsInfo());
	}

	/**
	 * The active direction id (Slid.MakeDirId: target << 16 | source) of the connector last
	 * translated with; 0 before the first translation.
	 */
	@Override
	public int getActiveDirId() {
		final IPromtConnector connector = lastConnector;
		if (connector == null)
			return 0;
		final Pair<Integer, Integer> dir = connector.getActiveDirection();
		return Slid.MakeDirId(Slid.FromId(dir.left), Slid.FromId(dir.right));
	}

	/**
	 * Whether the last translation was made by the offline engine.
	 */
	@Override
	public boolean isOffline() {
		return lastOffline;
	}
}
