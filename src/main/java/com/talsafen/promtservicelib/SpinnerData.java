package com.talsafen.promtservicelib;

/**
 * One item of a language, template or phrase book spinner. value is what the code works with
 * (a Slid id as a decimal string, a template id or a direction code), spinnerText what the list
 * shows.
 */
public class SpinnerData {
	public String spinnerText;
	public String value;
	/** A short caption, such as "EN-RU", for places too narrow for spinnerText. */
	public String shortText;
	public String data;

	public SpinnerData(String spinnerText, String value) {
		this(spinnerText, value, spinnerText, null);
	}

	public SpinnerData(String spinnerText, String value, String shortText, String data) {
		this.spinnerText = spinnerText;
		this.value = value;
		this.shortText = shortText;
		this.data = data;
	}

	/**
	 * An ArrayAdapter draws an item with toString(), so the spinner shows spinnerText.
	 */
	@Override
	public String toString() {
		return spinnerText;
	}
}
