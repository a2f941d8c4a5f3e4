/*
 * Collects the services a user picks into groups keyed by each service's group id, records a date
 * per group, and serializes each fully selected group into a JSON array for submission. addService
 * routes services into groups, and setServiceDate or the group's own setters fill in the choice.
 * isReadyToSubmit checks that each group has both a date and a stylist, and toString builds the
 * payload. The group list is the only shared state, and getGroups hands it out live, so callers
 * can change it.
 */
package com.solvebex.laso.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Appointment implements Serializable {

	private static final long serialVersionUID = -4766419282046282485L;
	private final  List<AppointmentGroup> mGroups;
	private long mId;

	public Appointment() {
		mGroups = new ArrayList<>();
	}

	/**
	 * Flattens the service ids in group order, then service order, and keeps duplicates across
	 * groups; for example groups holding services 4 and 7, then 9, give {4, 7, 9}.
	 */
	public long[] getListOfServicesIds() {
		List<Long> ids = new ArrayList<Long>();
		for(AppointmentGroup g : mGroups) {
			for (Service s : g.getServices()) {
				ids.add(s.getId());
			}
		}
		long[] primitiveIds = new long[ids.size()];
		int i = 0;
		for (Long l : ids) {
			primitiveIds[i] = l;
			i++;
		}
		return primitiveIds;
	}

	/**
	 * An exact group id match wins and ends the search. Otherwise a group with id 0 is remembered
	 * as a fallback. Only when neither exists is a new group created, stamped with the appointment
	 * id as it is now, so setId should come before the first addService.
	 */
	public void addService(Service service) {
		AppointmentGroup group = null;
		for(AppointmentGroup g : mGroups) {
			if (g.getId() == service.getGroupId()) {
				group = g;
				break;
			} else if (g.getId() == 0) {
				group = g;
			}
		}
		if (group == null) {
			group = new AppointmentGroup(service.getGroupId(), mId);
			mGroups.add(group);
		}

		group.addService(service);
	}

	/**
	 * Only the first group whose id equals the service's group id gets the date. If no group
	 * matches, nothing changes; this includes a service that fell back into the id-0 group while
	 * having a non-zero group id.
	 */
	public void setServiceDate(Service service, Date date) {
		for (AppointmentGroup g : mGroups) {
			if (g.getId() == service.getGroupId()) {
				g.setDate(date);
				break;
			}
		}
	}

	public List<AppointmentGroup> getGroups() {
		return mGroups;
	}

	public long getId() {
		return mId;
	}

	public void setId(long mId) {
		this.mId = mId;
	}

	@Override
	public String toString() {
		JSONArray array = new JSONArray();
		for (AppointmentGroup g : mGroups) {
			// Groups missing a date or stylist are left out of the payload rather than sent
			// half-filled.
			if (g.hasSelection()) {
				try {
					JSONObject data = new JSONObject();
					data.put("id", g.getSelectedStylist().getId());
					JSONArray services = new JSONArray();
					for (Service service : g.getServices()) {
						services.put(service.getId());
					}
					data.put("services", services);
					// Milliseconds divided by 1000 give Unix seconds; for example 1500000000123 ms
					// becomes 1500000000.
					data.put("timestart", g.getSelectedDate().getTime() / 1000);
					array.put(data);
				} catch (JSONException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
		return array.toString();
	}

	/**
	 * With no groups at all this returns true.
	 */
	public boolean isReadyToSubmit() {
		for (AppointmentGroup g : mGroups) {
			if (!g.hasSelection()) {
				return false;
			}
		}
		return true;
	}
}
