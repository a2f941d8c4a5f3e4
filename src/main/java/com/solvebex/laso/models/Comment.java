/*
 * Parses a review from a JSON object holding a nested Comment object, a users object and a
 * top-level for field, and keeps every field immutable.
 */
package com.solvebex.laso.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable {

	private static final long serialVersionUID = 7849261823802282106L;
	
	public static final int TYPE_SALON = 1;
	
	private final float mRating;
	private final String mFrom;
	private final String mForName;
	private final String mText;
	private final long mDate;
	private final int mType;
	
	public Comment(JSONObject data) throws JSONException {
		JSONObject commentData = data.getJSONObject("Comment");
		mRating = (float) commentData.getDouble("rating");
		// created arrives in seconds and is scaled to milliseconds; if it is missing the date is
		// 0.
		mDate = commentData.optLong("created") * 1000;
		mText = commentData.getString("comment");
		mType = commentData.getInt("type");
		JSONObject usersData = data.getJSONObject("users");
		// Missing name parts become empty strings, so a user object without names yields a single
		// space.
		mFrom = usersData.optString("first_name") + " " + usersData.optString("last_name");
		mForName = data.getString("for");		
	}

	public float getRating() {
		return mRating;
	}

	public String getFrom() {
		return mFrom;
	}

	public String getForName() {
		return mForName;
	}
	
	public String getText() {
		return mText;
	}
	
	public long getDate() {
		return mDate;
	}
	
	public int getType() {
		return mType;
	}
}
