/*
 * A logged-in user parsed from the server's JSON, with the password given separately by the
 * caller, since the response does not carry it. Numeric settings come from a "UserSettings" array
 * and are kept in a map keyed by setting id. The SETTING_ constants are the ids to pass to
 * getSetting and setSetting. Profile fields can be edited in memory through the setters.
 */
package com.solvebex.laso.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    /**
     * Setting ids used as map keys in mSettings.
     */
    public static final int SETTING_PUSH = 1;
    public static final int SETTING_MSG_EMAIL = 2;
    public static final int SETTING_MEMENTO_PUSH = 3;
    public static final int SETTING_MEMENTO_EMAIL = 4;
    private static final long serialVersionUID = 2507908302354282569L;
    private final int mId;
    private final String mToken;
    private final int mStatus;
    /**
     * Built in the constructor and never null afterwards. If two entries share a setting_id, the
     * later value wins.
     */
    private final Map<Integer, Integer> mSettings;
    private String mEmail;
    private String mGender;
    private String mPassword;
    private String mLastName;
    private String mFirstName;
    private String mPhone;

    /**
     * Every user field except "token" is required, and "UserSettings" must be an array whose
     * entries each have an int "setting_id" and "value", or JSONException is thrown.
     */
    public User(final JSONObject json, final String password) throws JSONException {
        final JSONObject user = json.getJSONObject("users");
        mId = user.getInt("id");
        mLastName = user.getString("last_name");
        mFirstName = user.getString("first_name");
        mPhone = user.getString("phone");
        mStatus = user.getInt("status");
        // Empty string when the response has no token.
        mToken = user.optString("token");
        mEmail = user.getString("email");
        mGender = user.getString("gender");
        mPassword = password;

        final JSONArray settings = json.getJSONArray("UserSettings");
        this.mSettings = new HashMap<>(settings.length());
        for (int i = 0; i < settings.length(); i++) {
            final JSONObject setting = settings.getJSONObject(i);
            this.mSettings.put(setting.getInt("setting_id"), setting.getInt("value"));
        }
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(final String email) {
        this.mEmail = email;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(final String gender) {
        this.mGender = gender;
    }

    public void setPassword(final String password) {
        this.mPassword = password;
    }

    public String getToken() {
        return mToken;
    }

    public int getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(final String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(final String lastName) {
        this.mLastName = lastName;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(final String phone) {
        this.mPhone = phone;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Returns 0 for any setting id the server did not send, so callers cannot tell an absent
     * setting from one set to 0.
     */
    public int getSetting(final int id) {
        if (mSettings == null) {
            return 0;
        }

        final Integer setting = mSettings.containsKey(id) ? mSettings.get(id) : null;

        return setting != null ? setting : 0;
    }

    /**
     * Changes only this object's map; nothing here sends the change to the server.
     */
    public void setSetting(final int id, final int value) {
        mSettings.put(id, value);
    }
}
