/*
 * Models an area of a city with coordinates. It is built either from plain fields, as when read
 * back from the areas table, or from a server JSON object, and it is written back through
 * toContentValues. It sorts by name. Only the JSON constructor sets the city id; the field
 * constructor leaves it at 0, so toContentValues on such an instance writes city_id 0.
 */
package com.solvebex.laso.models;

import android.content.ContentValues;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Area implements Serializable, Comparable<Area> {
	
	private static final long serialVersionUID = -8607064993782612887L;
	private long mCityId;
	private final String mName;
	private final long mId;
	private double mLatitude, mLongitude;
	
	public static final int ID_MY_LOCATION = -1;
	public static final int ID_ANY_AREA = -2;

	public Area(long id, String name, double latitude, double longitude) {
		mId = id;
		mName = name;
		mLatitude = latitude;
		mLongitude = longitude;
	}
	
	/**
	 * All five fields are required; any missing key throws JSONException before the object exists.
	 */
	public Area(JSONObject data) throws JSONException {
		mId = data.getLong("id");
		mCityId = data.getLong("city_id");
		mName = data.getString("name");
		mLatitude = data.getDouble("latitude");
		mLongitude = data.getDouble("longitude");
	}
	
	
	public double getLongitude() {
		return mLongitude;
	}
	
	public void setLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
	}
	
	public double getLatitude() {
		return mLatitude;
	}
	
	public void setLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
	}
	
	public String getName() {
		return mName;
	}
	
	public long getId() {
		return mId;
	}
	
	/**
	 * Keys match the columns of the areas table that DatabaseHandler creates.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", mId);
		values.put("name", mName);
		values.put("city_id", mCityId);
		values.put("latitude", mLatitude);
		values.put("longitude", mLongitude);
		return values;
	}

	@Override
	public int compareTo(Area another) {
		if (mName == null && another.mName == null) {
			return 0;
		}
		if (mName == null) {
			return 1;
		}
		if (another.mName == null) {
			return -1;
		}
		return mName.compareTo(another.mName);
	}
}
