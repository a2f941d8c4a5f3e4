/*
 * A service offered by salons, built either from explicit values or from a JSON object inside a
 * category. It can be passed between Android components by writing the whole object as a
 * Serializable into the Parcel, and it can be turned into ContentValues for a database row. Two
 * services are equal when their ids match.
 */
package com.solvebex.laso.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Service implements Parcelable, Serializable {
    /**
     * Reads back the single Serializable written by writeToParcel, so the two methods must stay in
     * step.
     */
    public static final Creator<Service> CREATOR = new Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel source) {
            return (Service) source.readSerializable();
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };
    private static final long serialVersionUID = -6115081164178751515L;
    private long mId;
    private String mName;
    private long mCategoryId;
    private String mCategoryIcon;
    private long mGroupId;
    private int mGender;
    private int mTime;
    /**
     * Parsed with optDouble and no fallback, so it is NaN when "price_value" is missing.
     */
    private float mPrice;
    private String mPriceString;
    private String mTimeString;

    public Service(final long id, final String name, final long groupId, final long categoryId,
                   final int gender) {
        this.mId = id;
        this.mName = name;
        this.mGroupId = groupId;
        this.mCategoryId = categoryId;
        this.mGender = gender;
    }

    /**
     * Only "name" is required. When "group" is absent the group id falls back to the owning
     * category id, so a service without a group is grouped under its category.
     */
    public Service(final JSONObject json, final long categoryId) throws JSONException {
        this.mId = json.optLong("id");
        this.mName = json.getString("name");
        this.mPrice = (float) json.optDouble("price_value");
        this.mTime = json.optInt("time_value");
        this.mGroupId = json.optLong("group", categoryId);
        this.mCategoryId = categoryId;
        this.mPriceString = json.optString("price_text");
        this.mTimeString = json.optString("time_text");
        this.mGender = json.optInt("gender");
    }

    public Service() {
    }

    @Override
    public int hashCode() {
        // Truncates the long id to int and stays consistent with the id-only equals.
        return (int) mId;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Service)) {
            return false;
        }

        return mId == ((Service) o).mId;
    }

    public long getId() {
        return mId;
    }

    public void setId(final long id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(final String name) {
        this.mName = name;
    }

    /**
     * Writes the category id passed in, not mCategoryId. Icon, time, price and the text fields are
     * not written.
     */
    public ContentValues toContentValues(final long categoryId) {
        final ContentValues cv = new ContentValues();
        cv.put("id", mId);
        cv.put("name", mName);
        cv.put("gender", mGender);
        cv.put("service_category_id", categoryId);
        cv.put("group_id", mGroupId);
        return cv;
    }

    public long getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(final long categoryId) {
        this.mCategoryId = categoryId;
    }

    public int getTime() {
        return mTime;
    }

    public void setTime(final int time) {
        this.mTime = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serializes this whole object, so every non-transient field must stay Serializable.
        dest.writeSerializable(this);
    }

    public long getGroupId() {
        return mGroupId;
    }

    public void setGroupId(long groupId) {
        this.mGroupId = groupId;
    }

    public String getPriceString() {
        return mPriceString;
    }

    public void setPriceString(final String priceString) {
        this.mPriceString = priceString;
    }

    public String getTimeString() {
        return mTimeString;
    }

    public String getCategoryIcon() {
        return mCategoryIcon;
    }

    public void setCategoryIcon(final String categoryIcon) {
        this.mCategoryIcon = categoryIcon;
    }

    @Override
    public String toString() {
        // Builds a debug string of every field, with labels in the order they are added.
        String str = "id:" + mId;
        str += ",name:" + mName;
        str += ",categoryId:" + mCategoryId;
        str += ",categoryIcon:" + mCategoryIcon;
        str += ",groupId:" + mGroupId;
        str += ",gen:" + mGender;
        str += ",timp:" + mTime;
        str += ",pret:" + mPrice;
        str += ",timpText:" + mTimeString;
        str += ",pretText:" + mPriceString;

        return str;
    }
}
