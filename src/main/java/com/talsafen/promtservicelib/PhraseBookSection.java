package com.talsafen.promtservicelib;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a phrase book's section tree. The root has id 0 and no parent; top-level sections
 * have the root as parent. A section holds subsections and phrases, each in book order.
 */
public class PhraseBookSection {
	private final int id;
	private final String name;
	private final String description;
	private PhraseBookSection parent;
	private final List<PhraseBookSection> subSections = new ArrayList<PhraseBookSection>();
	private final List<PhraseBookItem> items = new ArrayList<PhraseBookItem>();

	PhraseBookSection(int id, String name, String description, PhraseBookSection parent) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.parent = parent;
	}

	void setParent(PhraseBookSection parent) {
		this.parent = parent;
	}

	void addSubSection(PhraseBookSection section) {
		subSections.add(section);
	}

	void addItem(PhraseBookItem item) {
		items.add(item);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Null only for the root.
	 */
	public PhraseBookSection getParent() {
		return parent;
	}

	public boolean isTopLevel() {
		return parent != null && parent.getId() == 0;
	}

	public int getSubSectionCount() {
		return subSections.size();
	}

	public PhraseBookSection getSubSection(int index) {
		return subSections.get(index);
	}

	/**
	 * Phrases of this section only, not of its subsections.
	 */
	public int getItemCount() {
		return items.size();
	}

	public PhraseBookItem getItem(int index) {
		return items.get(index);
	}
}
