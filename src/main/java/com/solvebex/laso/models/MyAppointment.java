/*
 * Read-only view of an appointment the user has already booked. It is parsed from server JSON into
 * status fields, optional salon details, and a list of groups that MyAppointmentGroup parses. Only
 * the groups array is required: if it is missing the constructor throws JSONException, while
 * missing scalar fields fall back to 0 or empty strings.
 */
package com.solvebex.laso.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MyAppointment implements Serializable {
	
	/**
	 * Negative values that getStatusId can return for cancelled appointments.
	 */
	public static final int STATUS_CANCELED_BY_CLIENT = -1;
	public static final int STATUS_CANCELED_BY_SALON = -2;

	private static final long serialVersionUID = 5245283303050721461L;
	
	private final long mId;
	private String mSalonName, mSalonAddress;
	private String mStatus;
	private final List<MyAppointmentGroup> mGroups;
	private int mStatusId;
	private long mSalonId;
	
	public MyAppointment(JSONObject data) throws JSONException {
		mGroups = new ArrayList<MyAppointmentGroup>();
		
		mId = data.optLong("appointment_id");
		mStatus = data.optString("status");
		mStatusId = data.optInt("status_id");
		JSONObject salonData = data.optJSONObject("salon");
		// Without a salon object, the name and address stay null and the salon id stays 0.
		if (salonData != null) {
			mSalonAddress = salonData.optString("address");
			mSalonName = salonData.optString("name");
			mSalonId = salonData.optLong("id");
		}
		
		
		
		JSONArray groups = data.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			// Array entries that are not objects are skipped instead of failing the whole parse.
			JSONObject group = groups.optJSONObject(i);
			if (group != null) {
				mGroups.add(new MyAppointmentGroup(group));
			}
		}
	}

	public List<MyAppointmentGroup> getGroups() {
		return mGroups;
	}
	
	public MyAppointmentGroup getGroup(int position) {
		// Throws IndexOutOfBoundsException for a position outside the list.
		return mGroups.get(position);
	}
	
	public long getId() {
		return mId;
	}

	public String getSalonName() {
		return mSalonName;
	}

	public String getSalonAddress() {
		return mSalonAddress;
	}

	public String getStatus() {
		return mStatus;
	}
	
	public int getStatusId() {
		return mStatusId;
	}

	public long getSalonId() {
		return mSalonId;
	}
}
