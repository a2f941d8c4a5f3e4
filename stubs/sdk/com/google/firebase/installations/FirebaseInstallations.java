// Stands in for Firebase Installations: the installation id is made once and kept in the
// application's shared preferences.
package com.google.firebase.installations;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations sInstance = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return sInstance;
    }

    public synchronized Task<String> getId() {
        // Firebase finds the application by itself too; callers pass no context.
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("com.google.firebase.installations", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return Tasks.forResult(id);
    }
}
