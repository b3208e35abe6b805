package com.talsafen.analytics;

/**
 * A custom variable attached to an analytics event: slot number, name, value and scope
 * (Tracker uses scope 3, one page/event).
 */
public class CustomVar {

	public final int index;
	public final String name;
	public final String value;
	public final int scope;

	public CustomVar(int index, String name, String value, int scope) {
		this.index = index;
		this.name = name;
		this.value = value;
		this.scope = scope;
	}
}
