/*
 * Turns the server's JSON into salon model objects that can be serialized and shown in lists and
 * detail screens. Three parsers (summary, search-by-name summary and full details) each start from
 * parseSalonBasicFields and then add the fields their response carries. Distance is worked out
 * once, during parsing, from the location stored in the app preferences. Two salons are equal when
 * their ids match. The comma-joined list of service names is built on first request from a
 * caller's id-to-name map and then cached.
 */
package com.solvebex.laso.models;

import android.location.Location;

import com.solvebex.laso.App;
import com.solvebex.laso.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Salon implements Serializable {
    /**
     * Matches the value mType gets when the JSON has no "type" key, because optInt falls back to
     * 0.
     */
    public static final int TYPE_NO_PARTNER = 0;
    private static final long serialVersionUID = -232821538774571825L;
    private long mId;
    private String mName;
    private String mDescription;
    private String mPhone;
    private String mAddress;
    private double mLatitude;
    private double mLongitude;
    private String mImage;
    /**
     * Holds only whole numbers when parsed, since the JSON rating is cast to int before it is
     * stored.
     */
    private float mRating;
    private int mNbComments;
    /**
     * Distance in metres from the device's last recent location fix, or 0 when there was no fix
     * recent enough at parse time.
     */
    private double mDistance;
    private boolean mIsFavorite;
    private boolean mIsPartner;
    /**
     * Stays 0 when the summary JSON has no "first_available" key.
     */
    private long mFirstAvailable;
    private String mEmail;
    private String mWebsite;
    private String[] mProgram;
    private long[] mServices;
    private String mPrice;
    private int mServiceTime;
    private int mNbAppointments;
    private int mType;
    private boolean mHaveGallery;
    /**
     * Transient, so it is null again after deserialization and getServicesString rebuilds it on
     * the next call.
     */
    private transient String mServicesString;

    public Salon(final long id, final String name) {
        mId = id;
        mName = name;
    }

    /**
     * Used only by the static parsers, which fill every field themselves.
     */
    private Salon() {
    }

    /**
     * The salon's own fields sit inside a nested "salons" object, while the availability, the
     * price block and the service ids are siblings at the top level. "SalonServices" and
     * "Services" are optional, but when "SalonServices" is present, both "service_time" and
     * "price" must be in it or getInt/getString throw.
     */
    public static Salon parseSalonSummary(final JSONObject json) throws JSONException {
        final Salon salon = parseSalonBasicFields(json.getJSONObject("salons"));
        salon.mFirstAvailable = json.optLong("first_available");

        final JSONObject salonServices = json.optJSONObject("SalonServices");
        if (salonServices != null) {
            salon.mServiceTime = salonServices.getInt("service_time");
            final String price = salonServices.getString("price");
            // The price text comes from the app's format_price string resource, filled with the
            // raw price string first and the service time in minutes-style int second.
            salon.mPrice = String.format(App.getInstance().getString(R.string.format_price), price, salon.mServiceTime);
        }

        final JSONArray services = json.optJSONArray("Services");
        if (services != null) {
            salon.mServices = new long[services.length()];
            for (int j = 0; j < services.length(); j++) {
                salon.mServices[j] = services.getLong(j);
            }
        }

        return salon;
    }

    /**
     * Requires "id", "name" and "address", and throws JSONException if any is missing. Every other
     * field falls back to 0, false or an empty string.
     */
    public static Salon parseSalonBasicFields(final JSONObject json) throws JSONException {
        final Salon salon = new Salon();
        salon.mId = json.getLong("id");
        salon.mName = json.getString("name");
        salon.mAddress = json.getString("address");
        salon.mLatitude = json.optDouble("latitude", 0);
        salon.mLongitude = json.optDouble("longitude", 0);
        salon.mImage = json.optString("image");
        // The cast truncates toward zero: a rating of 4.7 becomes 4, and mRating then holds 4.0.
        salon.mRating = (int) json.optDouble("rating", 0);
        salon.mNbComments = json.optInt("nr_comments");
        salon.mPhone = json.optString("phone");
        // Coordinates of 0 give a distance to the point 0,0. The value is fixed here, so it only
        // changes later through setDistance.
        salon.mDistance = calculateDistance(salon.mLatitude, salon.mLongitude);
        // A flag counts as set only when its value is exactly 1. Any other number, or a missing
        // key, reads as false.
        salon.mIsFavorite = json.optInt("favorit", 0) == 1;
        salon.mIsPartner = json.optInt("partner", 0) == 1;
        salon.mType = json.optInt("type", 0);
        salon.mNbAppointments = json.optInt("appointments");

        return salon;
    }

    /**
     * Returns 0 unless the location saved in preferences exists and was fixed less than two
     * minutes ago. Otherwise it returns Location.distanceTo in metres.
     */
    public static double calculateDistance(final double latitude, final double longitude) {
        double distance = 0;
        final Location location = App.getInstance().getPreferences().getLocation();
        // only a location fixed within the last two minutes is used
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.add(Calendar.MINUTE, -2);
        // Location.getTime is epoch milliseconds, so comparing it with a UTC calendar's millis is
        // independent of the device time zone.
        if (location != null && location.getTime() > cal.getTimeInMillis()) {
            final Location salon = new Location("A");
            salon.setLatitude(latitude);
            salon.setLongitude(longitude);
            distance = location.distanceTo(salon);
        }

        return distance;
    }

    /**
     * Used for responses where the salon fields are top-level rather than nested under "salons",
     * and it reads only the service ids on top of the basic fields.
     */
    public static Salon parseSalonSummaryByName(final JSONObject json) throws JSONException {
        final Salon salon = parseSalonBasicFields(json);

        final JSONArray services = json.optJSONArray("Services");
        if (services != null) {
            salon.mServices = new long[services.length()];
            for (int j = 0; j < services.length(); j++) {
                salon.mServices[j] = services.getLong(j);
            }
        }

        return salon;
    }

    /**
     * Uses only the first element of the array, so an empty array throws JSONException.
     */
    public static Salon parseSalonDetails(final JSONArray salonArray) throws JSONException {
        final JSONObject json = salonArray.getJSONObject(0);
        final Salon salon = parseSalonBasicFields(json);
        salon.mDescription = json.getString("description");
        // Replaces the optional phone set by parseSalonBasicFields, and here a missing "phone"
        // throws instead of giving an empty string.
        salon.mPhone = json.getString("phone");
        salon.mEmail = json.getString("email");
        salon.mWebsite = json.getString("website");
        final JSONArray program = json.getJSONArray("program");
        salon.mProgram = new String[program.length()];
        for (int i = 0; i < program.length(); i++) {
            salon.mProgram[i] = program.getString(i);
        }

        // Missing "have_gallery" reads as false.
        salon.setHaveGallery(json.optBoolean("have_gallery", false));

        return salon;
    }

    @Override
    public int hashCode() {
        // Keeps the low 32 bits of the id. That is enough to stay consistent with equals, since
        // equal ids always give equal hashes.
        return (int) mId;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Salon)) {
            return false;
        }

        return mId == ((Salon) o).getId();
    }

    public String getEmail() {
        return mEmail;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPhone() {
        return mPhone;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getImage() {
        return mImage;
    }

    public float getRating() {
        return mRating;
    }

    public int getNbComments() {
        return mNbComments;
    }

    public int getType() {
        return mType;
    }

    public void setType(final int type) {
        this.mType = type;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public boolean isPartner() {
        return mIsPartner;
    }

    public long getFirstAvailable() {
        return mFirstAvailable;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(final double distance) {
        this.mDistance = distance;
    }

    public long[] getServices() {
        return mServices;
    }

    public void setServices(final long[] services) {
        this.mServices = services;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Pairs each day name with the opening-hours entry at the same index, and returns null if
     * there are no hours or the two arrays differ in length. Example: {"Mon"} with {"9-17"} gives
     * "Mon: 9-17\n".
     */
    public String getProgram(String[] weekDays) {
        if (mProgram == null || weekDays.length != mProgram.length) {
            return null;
        }

        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mProgram.length; i++) {
            sb.append(weekDays[i]).append(": ").append(mProgram[i]).append('\n');
        }

        return sb.toString();
    }

    /**
     * Once a non-empty result is cached, later calls return it and ignore both the cache argument
     * and any services set afterwards.
     */
    public String getServicesString(final Map<Long, String> cache) {
        if (mServicesString != null) {
            return mServicesString;
        }

        if (mServices == null || mServices.length == 0 || cache == null) {
            return null;
        }

        final StringBuilder sb = new StringBuilder();
        for (final long id : mServices) {
            // Ids with no name in the map are skipped silently.
            final String name = cache.get(id);
            if (name != null) {
                sb.append(name).append(", ");
            }
        }

        // Removes the trailing ", ". For ids {1,2,3} with names only for 1 and 3, "Cut, Dye, "
        // becomes "Cut, Dye".
        if (sb.length() > 2) {
            sb.delete(sb.length() - 2, sb.length());
        }

        // An empty result is not cached, so a later call with a fuller map can still produce
        // names.
        if (sb.length() > 0) {
            mServicesString = sb.toString();
        }

        return mServicesString;
    }

    public int getNbAppointments() {
        return mNbAppointments;
    }

    public boolean getHaveGallery() {
        return mHaveGallery;
    }

    public void setHaveGallery(boolean haveGallery) {
        this.mHaveGallery = haveGallery;
    }
}
