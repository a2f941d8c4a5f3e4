/*
 * Holds a city's id and name, parsed from server JSON or read back from the city table. It turns
 * them into ContentValues whose keys match that table's columns, ready for insertion.
 */
package com.solvebex.laso.models;

import android.content.ContentValues;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class City implements Serializable{
	
	private static final long serialVersionUID = -4177457884229439166L;
	private final String	mName;
	private final long mId;

	public City(long id, String name) {
		mId = id;
		mName = name;
	}
	
	public City(JSONObject data) throws JSONException {
		mId = data.getLong("id");
		mName = data.getString("name");
	}
	
	public long getId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	}
	
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", mId);
		values.put("name", mName);
		return values;
	}
}
