/*
 * A stylist parsed from JSON, either with salon, working days and server time from a profile
 * response, or from an appointment response that carries available hours. The profile constructor
 * always attaches a Salon, using a placeholder with id 0 when none is sent, and stores the
 * stylist's service ids on that salon. Working days become a seven-slot flag array, and the server
 * time is converted to milliseconds.
 */
package com.solvebex.laso.models;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stylist implements Serializable {
    private static final long serialVersionUID = 1123192634683353497L;
    private long mId;
    private String mName;
    private float mRating;
    private int mNbComments;
    private String mImage;
    private Salon mSalon;
    /**
     * Index 0 is "day1" and index 6 is "day7". Null when the response has no "Working" object.
     */
    private boolean[] mWorking;
    /**
     * Milliseconds, converted from the seconds value the server sends.
     */
    private long mServerDate;
    private String[] mHours;
    private int mStatus;
    private int mAppointments;

    private Stylist() {
    }

    public Stylist(final JSONObject json) throws JSONException {
        // The stylist's own fields sit under "Employes", while salon, service ids, working days
        // and server date are top-level siblings.
        final JSONObject stylist = json.getJSONObject("Employes");
        mId = stylist.getLong("id");
        // Status defaults to 1 when missing. Rating, comments, picture and appointments are read
        // only when it is above 0, otherwise they stay at 0 or null.
        mStatus = stylist.optInt("status", 1);
        mName = stylist.getString("name");
        if (mStatus > 0) {
            // Truncated to a whole number; a missing rating gives NaN, which the int cast turns
            // into 0.
            mRating = (int)stylist.optDouble("rating");
            mNbComments = stylist.optInt("nr_comments");
            mImage = stylist.optString("picture");
            mAppointments = stylist.optInt("appointments");
        }

        final JSONObject salon = json.optJSONObject("salons");
        if (salon != null) {
            mSalon = Salon.parseSalonBasicFields(salon);
        } else {
            // The placeholder keeps getSalon non-null and gives the service ids below somewhere to
            // be stored.
            mSalon = new Salon(0, null);
        }

        final JSONArray services = json.optJSONArray("ServicesParent");
        if (services != null) {
            final long[] ids = new long[services.length()];
            for (int i = 0; i < services.length(); i++) {
                ids[i] = services.optLong(i);
            }
            mSalon.setServices(ids);
        }

        final JSONObject working = json.optJSONObject("Working");
        if (working != null) {
            mWorking = new boolean[7];
            for (int i = 0; i < mWorking.length; i++) {
                // A day counts as working only when its value is exactly 1.
                mWorking[i] = 1 == working.optInt(String.format(Locale.ENGLISH, "day%d", i + 1));
            }
        }

        // Falls back to the device clock in seconds, then multiplies by 1000. For example,
        // 1700000000 becomes 1700000000000 ms.
        mServerDate = json.optLong("ServerDate", System.currentTimeMillis() / 1000) * 1000;
    }

    /**
     * Here rating, comment count and picture are required. Salon, working days and status stay
     * unset, so getSalon and getWorking return null and getStatus returns 0.
     */
    public static Stylist parseStylistAppointment(final JSONObject json) throws JSONException {
        final Stylist stylist = new Stylist();
        stylist.mId = json.getLong("id");
        stylist.mName = json.getString("name");
        stylist.mRating = (int)json.getDouble("rating");
        stylist.mNbComments = json.getInt("nr_comments");
        stylist.mImage = json.getString("picture");
        final JSONArray hours = json.optJSONArray("hours");
        if (hours != null) {
            stylist.mHours = new String[hours.length()];
            for (int i = 0; i < hours.length(); i++) {
                stylist.mHours[i] = hours.getString(i);
            }
        }

        return stylist;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public float getRating() {
        return mRating;
    }

    public int getNbComments() {
        return mNbComments;
    }

    public String getImage() {
        return mImage;
    }

    public Salon getSalon() {
        return mSalon;
    }

    public boolean[] getWorking() {
        return mWorking;
    }

    public long getServerDate() {
        return mServerDate;
    }

    public String[] getHours() {
        return mHours;
    }

    public int getAppointments() {
        return mAppointments;
    }

    public int getStatus() {
        return mStatus;
    }
}
