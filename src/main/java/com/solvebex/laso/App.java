/*
 * Application entry point that holds the process-wide singleton and the shared Preferences and
 * DatabaseHandler. In onCreate it sets up the Facebook SDK, analytics, the image loader and,
 * outside debuggable builds, a crash-mailing exception handler. Other classes reach these objects
 * through getInstance, which returns null until onCreate has run.
 */
package com.solvebex.laso;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.solvebex.laso.models.DatabaseHandler;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class App extends MultiDexApplication {

    private static App sInstance;

    private Preferences mPreferences;
    private DatabaseHandler mDatabaseHandler;

    public static App getInstance() {
        return sInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Multidex is installed here, before onCreate, so classes in secondary dex files can load.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(false);
        AppEventsLogger.activateApp(this);

        // Set ahead of the objects below, because code such as Analytics.logEvent and
        // Preferences.setLoggedInUser reaches them through getInstance.
        sInstance = this;
        mPreferences = new Preferences(this);
        mDatabaseHandler = new DatabaseHandler(this);

        Analytics.initAnalytics(this);

        // init universal image loader
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(ContextCompat.getDrawable(this, R.drawable.logo)).showImageOnFail(ContextCompat.getDrawable(this, R.drawable.logo))
                .resetViewBeforeLoading(true).cacheOnDisk(true).cacheInMemory(true).build();
        // Uses three loader threads, a memory cache of 1,500,000 bytes, and disk-cache file names
        // hashed with MD5, while empty or failed image URIs show the logo.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(3)
                .memoryCacheSize(1500000).defaultDisplayImageOptions(defaultOptions).diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        ImageLoader.getInstance().init(config);

        // A non-zero AND with FLAG_DEBUGGABLE means a debuggable build. The crash handler is
        // installed only otherwise, and it keeps the previous default handler so it can pass each
        // exception on.
        final boolean isDebug = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        if (!isDebug) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, new String[]{"crash-reports@mail.example"}));
        }
    }

    public Preferences getPreferences() {
        return mPreferences;
    }

    public DatabaseHandler getDatabase() {
        return mDatabaseHandler;
    }
}
