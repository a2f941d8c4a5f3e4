/*
 * Keeps app settings in two places: small values (unread count, last location, cached data
 * versions, last server check) live in a private SharedPreferences file, while the logged-in User
 * is Java-serialized to a file in a private "prefs" directory. The constructor restores that user
 * and pushes its token to Connection, and setLoggedInUser keeps the file, the in-memory copy and
 * the Connection token in step. The location and the device UID are also cached in fields, the UID
 * only in memory.
 */
package com.solvebex.laso;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.User;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

public class Preferences {

    private static final String TAG = Preferences.class.getSimpleName();

    private static final String PREFS_DIR = "prefs";
    private static final String USER_FILE = "user";
    private static final String GENERAL_PREFERENCES = "general_preferences";

    private static final String KEY_LOCATION = "location";
    private static final String KEY_LOCATION_TIME = "location_time";
    private static final String KEY_LOCATION_ACCURACY = "location_accuracy";
    private static final String KEY_CITIES_VERSION = "cities_version";
    private static final String KEY_AREAS_VERSION = "areas_version";
    private static final String KEY_SERVICES_VERSION = "services_version";
    private static final String KEY_SERVER_LAST_CHECK = "server_last_check";
    private static final String KEY_UNREAD_COUNT = "unread_count";

    private final SharedPreferences mSharedPreferences;

    private Location mLocation;
    /**
     * Static, so the counter is shared by every Preferences instance and restarts at 0 with each
     * process.
     */
    private static int sCurrentNotificationId;

    private User mLoggedInUser;
    private String mDeviceUid;

    // notifications
    public static int getCurrentNotificationId() {
        // Post-increment: the first call returns 0, the next returns 1, and so on.
        return sCurrentNotificationId++;
    }

    public Preferences(Application context) {
        mSharedPreferences = context.getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE);

        // get current logged in user
        File prefsDir = context.getDir(PREFS_DIR, Context.MODE_PRIVATE);

        if (!prefsDir.exists()) {
            boolean created = false;
            if (prefsDir.isDirectory()) {
                created = prefsDir.mkdirs();
            } else {
                File parent = prefsDir.getParentFile();
                if (parent != null) {
                    created = parent.mkdirs();
                    if (created) {
                        try {
                            created = prefsDir.createNewFile();
                        } catch (IOException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }
            if (!created) {
                Log.d(TAG, "Could not read logged int user: create folder");
            }
        }

        File userFile = new File(prefsDir, USER_FILE);
        // A missing file on first run or unreadable content leaves mLoggedInUser null and the
        // token unset, and the exception is only logged.
        try (ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(userFile)))) {
            mLoggedInUser = (User) input.readObject();
            Connection.setToken(mLoggedInUser.getToken());

        } catch (Exception e) {
            Log.d(TAG, "Could not read logged int user: " + e.getMessage());
        }
    }

    /**
     * Defaults to 0 when never set. The setter's apply writes asynchronously.
     */
    public int getUnreadCount() {
        return mSharedPreferences.getInt(KEY_UNREAD_COUNT, 0);
    }

    public void setUnreadCount(int unreadCount) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_UNREAD_COUNT, unreadCount);
        editor.apply();
    }

    public Location getLocation() {
        if (mLocation != null) {
            return mLocation;
        }

        // Accuracy and time default to 0 when never stored, and only the coordinate string decides
        // whether a location exists.
        float accuracy = mSharedPreferences.getFloat(KEY_LOCATION_ACCURACY, 0);
        long time = mSharedPreferences.getLong(KEY_LOCATION_TIME, 0);
        String location = mSharedPreferences.getString(KEY_LOCATION, null);

        if (location != null) {
            mLocation = new Location("no_provider");
            // The stored form is "lat,lon", and an entry that does not split into two numbers
            // makes the method return null.
            String[] loc = location.split(",");
            try {
                mLocation.setLatitude(Double.parseDouble(loc[0]));
                mLocation.setLongitude(Double.parseDouble(loc[1]));
                mLocation.setAccuracy(accuracy);
                mLocation.setTime(time);
            } catch (Exception e) {
                Log.d(TAG, "location could not be parsed");
                return null;
            }
            return mLocation;
        }

        return null;
    }

    public void setLocation(Location location) {
        mLocation = location;

        SharedPreferences.Editor editor = mSharedPreferences.edit();

        if (location == null) {
            // Only the coordinates are removed and accuracy and time stay behind, but getLocation
            // returns null without the coordinate string.
            editor.remove(KEY_LOCATION);
        } else {
            // Locale.UK fixes '.' as the decimal mark, so the single comma stays the only
            // separator getLocation splits on. For example, latitude 51.5 and longitude -0.12 are
            // stored as "51.500000,-0.120000".
            editor.putString(KEY_LOCATION, String.format(Locale.UK, "%.6f,%.6f", location.getLatitude(), location.getLongitude()));
            editor.putFloat(KEY_LOCATION_ACCURACY, location.getAccuracy());
            editor.putLong(KEY_LOCATION_TIME, location.getTime());
        }

        editor.apply();
    }

    public int getAreasVersion() {
        // -1 means never loaded, as used by needsInitialLoading.
        return mSharedPreferences.getInt(KEY_AREAS_VERSION, -1);
    }

    public void setAreasVersion(int areasVersion) {
        mSharedPreferences.edit().putInt(KEY_AREAS_VERSION, areasVersion).apply();
    }

    public int getCitiesVersion() {
        return mSharedPreferences.getInt(KEY_CITIES_VERSION, -1);
    }

    public void setCitiesVersion(int citiesVersion) {
        mSharedPreferences.edit().putInt(KEY_CITIES_VERSION, citiesVersion).apply();
    }

    public int getServicesVersion() {
        return mSharedPreferences.getInt(KEY_SERVICES_VERSION, -1);
    }

    public void setServicesVersion(int servicesVersion) {
        mSharedPreferences.edit().putInt(KEY_SERVICES_VERSION, servicesVersion).apply();
    }

    /**
     * The areas last-check getter and setter share the single server-last-check key, which reads 0
     * when unset.
     */
    public long getAreasLastCheck() {
        return mSharedPreferences.getLong(KEY_SERVER_LAST_CHECK, 0);
    }

    public void setAreasLastCheck(long time) {
        mSharedPreferences.edit().putLong(KEY_SERVER_LAST_CHECK, time).apply();
    }

    public boolean needsInitialLoading() {
        // True until all three versions have been stored as 0 or more. For example, services 3,
        // cities 5 and areas still -1 gives true.
        return getServicesVersion() < 0 || getCitiesVersion() < 0 || getAreasVersion() < 0;
    }

    public User getLoggedInUser() {
        return mLoggedInUser;
    }

    /**
     * The field is updated first, so getLoggedInUser reflects the change even if writing the file
     * fails. Null clears the token and deletes the file, so the next launch starts logged out.
     * Otherwise the token is pushed to Connection before the user is serialized. It uses
     * App.getInstance, so it must not run before App.onCreate.
     */
    public void setLoggedInUser(User user) {
        mLoggedInUser = user;
        // save user to file storage
        Application application = App.getInstance();
        File prefsDir = application.getDir(PREFS_DIR, Context.MODE_PRIVATE);
        File userFile = new File(prefsDir, USER_FILE);

        if (user == null) {
            Connection.setToken(null);

            boolean deleted = userFile.delete();
            if (!deleted) {
                FirebaseCrashlytics.getInstance().log("Could not delete file in setLoggedInUser");
            }
        } else {
            Connection.setToken(mLoggedInUser.getToken());
            try (ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(userFile)))) {
                output.writeObject(mLoggedInUser);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public boolean isLoggedIn() {
        // status 2 marks a user that is not considered logged in
        return getLoggedInUser() != null &&
                getLoggedInUser().getStatus() != 2;
    }

    /**
     * Held only in memory, so it is null until setDeviceUid is called in this process.
     */
    public String getDeviceUid() {
        return mDeviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        mDeviceUid = deviceUid;
    }
}
