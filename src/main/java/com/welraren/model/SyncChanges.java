/*
 * Carries one set of inserted, updated and deleted record arrays built by SyncParser.parseChanges.
 * An array stays null when the reply had no entry with that action.
 */
package com.welraren.model;

import org.json.JSONArray;

public class SyncChanges {

	private JSONArray inserted, updated, deleted;

	public SyncChanges() {
		super();
	}

	public JSONArray getInserted() {
		return inserted;
	}

	public void setInserted(JSONArray inserted) {
		this.inserted = inserted;
	}

	public JSONArray getUpdated() {
		return updated;
	}

	public void setUpdated(JSONArray updated) {
		this.updated = updated;
	}

	public JSONArray getDeleted() {
		return deleted;
	}

	public void setDeleted(JSONArray deleted) {
		this.deleted = deleted;
	}
}
