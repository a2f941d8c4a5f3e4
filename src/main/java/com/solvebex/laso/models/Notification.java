/*
 * A message for the user parsed from JSON, with a status that can change and two comparators for
 * sorting lists. The constructor requires id, message, status, created and from, but not image.
 * Identity (equals and hashCode) uses only the id, so two objects with the same id match even if
 * their status differs.
 */
package com.solvebex.laso.models;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Serializable {

	public static final int STATUS_DELETED = -1;
	public static final int STATUS_UNREAD = 0;
	public static final int STATUS_READ = 1;
	
	private static final long serialVersionUID = -7086941513967529985L;
	
	public static final Comparator<Notification> ByStatus = new Comparator<Notification>() {
		
		@Override
		public int compare(Notification lhs, Notification rhs) {
			// Sorts ascending by status: deleted (-1), then unread (0), then read (1).
			return lhs.mStatus - rhs.mStatus;
		}
	};
	
	public static final Comparator<Notification> ByDate = new Comparator<Notification>() {
		
		@Override
		public int compare(Notification lhs, Notification rhs) {
			// The operands are reversed so newer entries come first: created 200 against 100 gives
			// -100, which places 200 ahead.
			return (int) (rhs.mCreated - lhs.mCreated);
		}
	};
	
	private final long mId, mCreated;
	private final String mMessage, mFrom, mImage;
	private int mStatus;
	
	public Notification(JSONObject data) throws JSONException {
		mId = data.getLong("id");
		mMessage = data.getString("message");
		mStatus = data.getInt("status");
		mCreated = data.getLong("created");
		mFrom = data.getString("from");
		// The image is optional and becomes an empty string when missing.
		mImage = data.optString("image");
	}

	public long getId() {
		return mId;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public long getCreated() {
		return mCreated;
	}

	public String getFrom() {
		return mFrom;
	}
	
	public String getImage() {
		return mImage;
	}
	
	@Override
	public int hashCode() {
		// Keeps the low 32 bits of the id, so equal ids always give equal hashes, as equals
		// requires.
		return (int) mId;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Notification)) {
			return false;
		} 
		return mId == ((Notification) obj).getId();
	}
}
