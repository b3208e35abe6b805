/*
 * Displays one phrase-book item: the source phrase, translation, transcription and an optional
 * caption, with Speak and Show actions. newInstance supplies the manager and item, and setCaption
 * supplies the caption; onViewCreated reads all three, so the item must be set before the view is
 * built. Speak plays the item through play, and Show hands the item back to the manager's
 * showBookItem.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.TTSEngine;

public class PBPhraseFragment extends PBBaseFragment2 {

	private View.OnClickListener onSpeakClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Playback errors are printed and swallowed, so a failed play never propagates out
				// of the click.
				play(phraseBookItem);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener onShowClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getPBManager().showBookItem(phraseBookItem);
		}
	};
	private PhraseBookItem phraseBookItem;

	private TextView tvSource;
	private TextView tvCaption;
	private TextView tvTranslation;
	private TextView tvTranscription;
	/**
	 * Read only in onViewCreated, so setCaption affects the display only when called before the
	 * view is built.
	 */
	private String caption;

	private View vLayoutCaption;
	private Bundle bundle;

	public static PBPhraseFragment newInstance(IPhrasebookManager manager, PhraseBookItem pbItem){
		PBPhraseFragment f = new PBPhraseFragment();
		f.setPBManager(manager);
		f.setPBItem(pbItem);
		return f;
	}

	private void setPBItem(PhraseBookItem pbItem){
		phraseBookItem = pbItem;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pb_phrase, container, false);
	}


	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);

		vLayoutCaption = view.findViewById(R.id.layoutCaption);
		tvCaption = (TextView) view.findViewById(R.id.caption);

		tvSource = (TextView) view.findViewById(R.id.source);
		tvTranslation = (TextView) view.findViewById(R.id.translation);
		tvTranscription = (TextView)view.findViewById(R.id.transcription);

		tvSource.setText(phraseBookItem.getPhrase());
		tvTranslation.setText(phraseBookItem.getTranslation());
		tvTranscription.setText(phraseBookItem.getTranscription());

		// The caption row is hidden when the caption is null or empty.
		if (caption != null && !caption.isEmpty()){
			vLayoutCaption.setVisibility(View.VISIBLE);
			tvCaption.setText(caption);
		}else {
			vLayoutCaption.setVisibility(View.GONE);
		}

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvTranslation.getLayoutParams();
		// The translation is right-aligned only for the RU_AR pair and the source only for AR_RU;
		// every other pair is left-aligned.
		if( PhraseBook.Lang.RU_AR == phraseBookItem.getLang() )
			layoutParams.gravity = Gravity.RIGHT;
		else
			layoutParams.gravity = Gravity.LEFT;

		tvTranslation.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams )tvSource.getLayoutParams();
		if ( PhraseBook.Lang.AR_RU == phraseBookItem.getLang() )
			layoutParams.gravity = Gravity.RIGHT;
		else
			layoutParams.gravity = Gravity.LEFT;

		tvSource.setLayoutParams(layoutParams);

		View speakLabel = view.findViewById(R.id.labelSpeak);
		speakLabel.setOnClickListener(onSpeakClick);

		View showLabel = view.findViewById(R.id.labelShow);
		showLabel.setOnClickListener(onShowClick);


		// getIsAudio caches audio availability on the item: 0 means unchecked, and it is then set
		// to 1 when isExists finds audio for the item's language and id, otherwise 2, so the check
		// runs once per item.
		if( phraseBookItem.getIsAudio() == 0)
			phraseBookItem.setIsAudio( isExists(phraseBookItem.getLang(), phraseBookItem.getId()) ? (byte)1:(byte)2);

		// Speak is shown when recorded audio exists, TTSEngine supports the target language, or
		// isSpeakTranscription accepts the item; it is hidden otherwise.
		boolean visible = phraseBookItem.getIsAudio() == 1||
				TTSEngine.isLangAvailable(phraseBookItem.getLang().getTarget()) ||
				isSpeakTranscription(phraseBookItem);
		speakLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
