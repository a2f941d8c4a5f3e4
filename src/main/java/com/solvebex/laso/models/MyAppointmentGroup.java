/*
 * One group of a booked appointment: its start time, the employee's name, and its distinct
 * services, each built from only an id and a name.
 */
package com.solvebex.laso.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MyAppointmentGroup implements Serializable{
	
	private static final long serialVersionUID = -1601236204709095580L;
	
	private final List<Service> mServices;
	private String mEmployeName;
	private long mTimeStart;
	
	public MyAppointmentGroup() {
		mServices = new ArrayList<Service>();
	}
	
	public MyAppointmentGroup(JSONObject data) throws JSONException {
		this();
		// optLong yields 0 when start is missing.
		mTimeStart = data.optLong("start");
		
		JSONObject employeData = data.optJSONObject("employe");
		if (employeData != null) {
			// Once an employe object is present, its name is required; a missing name throws
			// JSONException.
			mEmployeName = employeData.getString("name");
		}
		JSONArray services = data.optJSONArray("services");
		if (services != null) {
			for (int j = 0; j < services.length(); j++) {
				// Each entry must be an object with both id and name, or the constructor throws
				// JSONException.
				JSONObject service = services.getJSONObject(j);
				addService(service.getLong("id"), service.getString("name"));
			}
		}
	}
	
	public void addService(long id, String name) {
		Service service = new Service();
		service.setId(id);
		service.setName(name);
		// Duplicates are matched by id rather than Service.equals, and the first one wins: ids 3,
		// 5, 3 leave services 3 and 5.
		boolean isDuplicate = false;
		for (Service s : mServices) {
			if (s.getId() == service.getId()) {
				isDuplicate = true;
				break;
			}
		}
		if (!isDuplicate) {
			mServices.add(service);
		}
	}

	public List<Service> getServices() {
		return mServices;
	}

	public String getEmployeName() {
		return mEmployeName;
	}

	public long getTimeStart() {
		return mTimeStart;
	}
}
