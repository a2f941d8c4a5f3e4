/*
 * A named category of services with an icon URL, built from JSON that nests its services, or from
 * id, name and icon alone. Each nested service is created with this category's id, so services
 * without a group inherit it. Like Service, it crosses Parcel boundaries by serializing itself.
 * Cloning copies the identity fields but starts with an empty service list.
 */
package com.solvebex.laso.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCategory implements Parcelable, Serializable, Cloneable {
    public static final Creator<ServiceCategory> CREATOR = new Creator<ServiceCategory>() {
        @Override
        public ServiceCategory createFromParcel(Parcel source) {
            return (ServiceCategory) source.readSerializable();
        }

        @Override
        public ServiceCategory[] newArray(int size) {
            return new ServiceCategory[size];
        }
    };
    private static final long serialVersionUID = -1069801251012963359L;
    private final long mId;
    private final String mName;
    private final String mIconUrl;
    /**
     * Null when built with the three-argument constructor, until setServices is called.
     */
    private List<Service> mServices;

    public ServiceCategory(final long id, final String name, final String iconUrl) {
        this.mId = id;
        this.mName = name;
        this.mIconUrl = iconUrl;
    }

    /**
     * "id", "name", "image" and "Services" are all required. A missing key or a non-object entry
     * in the array throws JSONException.
     */
    public ServiceCategory(final JSONObject json) throws JSONException {
        this.mId = json.getLong("id");
        this.mName = json.getString("name");
        this.mIconUrl = json.getString("image");

        final JSONArray subservices = json.getJSONArray("Services");
        mServices = new ArrayList<Service>();
        for (int i = 0; i < subservices.length(); i++) {
            final JSONObject jsonService = subservices.getJSONObject(i);
            final Service service = new Service(jsonService, mId);
            mServices.add(service);
        }
    }

    @Override
    public Object clone() {
        try {
            final ServiceCategory cloned = (ServiceCategory) super.clone();
            cloned.mServices = new ArrayList<Service>();

            return cloned;
        } catch (Exception e) {
            // return our own implementation of clone
            final ServiceCategory cloned = new ServiceCategory(getId(), getName(), getIconUrl());
            cloned.mServices = new ArrayList<Service>();
            return cloned;
        }
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public List<Service> getServices() {
        return mServices;
    }

    public void setServices(final List<Service> services) {
        this.mServices = services;
    }

    /**
     * Stores only the category's own columns; its services are not included.
     */
    public ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("id", mId);
        cv.put("name", mName);
        cv.put("image", mIconUrl);

        return cv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the object and its service list through Java serialization, so the list and its
        // contents must be Serializable.
        dest.writeSerializable(this);
    }
}
