/*
 * Holds one group's services together with the date and stylist chosen for them. Identity (equals
 * and hashCode) rests on the group id alone. A group with id 0 accepts services of any group id,
 * while any other group rejects mismatches. Removing a service clears the date so a new time must
 * be chosen, but the stylist stays selected.
 */
package com.solvebex.laso.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AppointmentGroup implements Serializable {

	private static final long serialVersionUID = 2891456720224041841L;

	private final long mGroupId;
	private final long mAppointmentId;
	private final List<Service> mServices;
	private Date mSelectedDate;
	private Stylist mSelectedStylist;

	public AppointmentGroup(long id, long appointmentId) {
		mGroupId = id;
		mAppointmentId = appointmentId;
		mServices = new ArrayList<>();
	}

	public long getId() {
		return mGroupId;
	}

	@Override
	public int hashCode() {
		// Keeps the low 32 bits of the id; equal ids always give equal hashes, as equals requires.
		return (int) mGroupId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AppointmentGroup)) {
			return false;
		}
		return mGroupId == ((AppointmentGroup)obj).mGroupId;
	}

	public Date getSelectedDate() {
		return mSelectedDate;
	}

	public void setDate(Date d) {
		mSelectedDate = d;
	}

	public Stylist getSelectedStylist() {
		return mSelectedStylist;
	}

	public void setSelection(Date date, Stylist stylist) {
		mSelectedDate = date;
		mSelectedStylist = stylist;
	}

	void addService(Service service) {
		// Throws on a group id mismatch unless this is the id-0 group, which takes any service.
		if (service.getGroupId() != mGroupId && mGroupId != 0) {
			throw new RuntimeException(String.format("groupId of the group (%d) is different from the service group id (%d)", mGroupId, service.getGroupId()));
		}
		// Duplicates are detected with Service.equals and silently skipped.
		if (!mServices.contains(service)) {
			mServices.add(service);
		}
	}

	public void removeService(Service service) {
		// The date is cleared only when a service was actually present and removed.
		if (mServices.remove(service)) {
			mSelectedDate = null;
		}
	}

	public boolean hasSelection() {
		return mSelectedDate != null && mSelectedStylist != null;
	}

	public List<Service> getServices() {
		return mServices;
	}

	public long getAppointmentId() {
		return mAppointmentId;
	}

}
