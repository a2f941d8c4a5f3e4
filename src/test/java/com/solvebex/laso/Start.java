/*
 * Launches the app from the launch intent its package manager resolves, under Robolectric with
 * native graphics. It prints the server, the screen reached, a screenshot path and that screen's
 * texts, then counts what the first sync stored.
 */
package com.solvebex.laso;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.solvebex.laso.models.City;
import com.solvebex.laso.models.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (stubs/run): the app from its launcher, under Robolectric, against the stub server.
 * Once the first sync has finished and Home shows, it writes a screenshot and prints the texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("server: " + Host.server());
        Host host = new Host();
        App app = App.getInstance();
        // The intent is resolved from the manifest, so whichever activity is declared as the
        // launcher starts.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = host.launch(launcher);
        System.out.println("screen: " + screen.getClass().getSimpleName());
        System.out.println("screenshot: " + host.screenshot(new File("target/start/home.png")).getAbsolutePath());
        System.out.println("texts:\n" + host.texts());
        DatabaseHandler db = app.getDatabase();
        int areas = 0;
        for (City city : db.getCities()) {
            // Areas are queried per city id, so they are summed over every stored city.
            areas += db.getAreas(city.getId()).size();
        }
        // Services are counted straight from their table rows.
        long services = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), DatabaseHandler.TABLE_SERVICE);
        System.out.println("database: " + db.getCities().size() + " cities, " + areas + " areas, "
                + db.getServiceCategories().size() + " categories, " + services + " services");
    }
}
