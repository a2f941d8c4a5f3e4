/*
 * Robolectric tests that drive the app from HomeActivity through its search screens as a user
 * would. They use a Host that launches screens, clicks views by id and returns the screen a click
 * or tap opened. Choices on list screens are made with tap, which finds a row by its text and
 * item-clicks it. Results are read with rows, which builds each adapter row and joins its texts.
 * Two helpers change shared device state: clock moves the JVM default time zone, which the picker
 * test restores in finally, and locate grants location permission and feeds a GPS location to the
 * shadowed LocationManager.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;


import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.SearchActivity;
import com.solvebex.laso.activities.SearchResultsActivity;
import com.solvebex.laso.activities.ServicesActivity;
import com.solvebex.laso.models.ServiceCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The search screens, from Home, and their results lists. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchesSalonsByService() {
        Host host = new Host();
        host.launch(HomeActivity.class);
        host.click(R.id.btn_reserve);
        host.click(R.id.btn_city);
        // Each pick opens a list screen, and host.top() is that screen; tap returns only after
        // what the chosen row started has been followed.
        tap(host, list(host.top()), "Bucharest");
        host.click(R.id.btn_area);
        tap(host, list(host.top()), "Drumul Taberei");
        host.click(R.id.btn_pick_service);
        tap(host, list(host.top()), "Nails");
        // A rotation keeps the city, area and service picked.
        host.top().recreate();
        Host.idle();

        // A Wednesday at least a week ahead, 11:00: the first free hour shown is that day and hour.
        Calendar day = Calendar.getInstance();
        // Adding 7 days and then stepping forward to a Wednesday gives a date 7 to 13 days ahead.
        // From a Monday, +7 is the next Monday and the loop adds 2 more days; from a Wednesday the
        // loop does not run at all.
        day.add(Calendar.DAY_OF_MONTH, 7);
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        host.click(R.id.btn_pick_date);
        // The date button opens one dialog that holds both a date picker and a time picker, and
        // the latest dialog is that one.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TimePicker time = picker.findViewById(R.id.timePicker);
        // The minute wheel counts steps of ten, as the picker test below shows, so minute 0 is
        // step 0, that is :00.
        time.setHour(11);
        time.setMinute(0);
        // OK commits the date and time to the search screen; idling lets that reach the screen
        // before the search click.
        picker.findViewById(R.id.btn_ok).performClick();
        Host.idle();

        // click returns the screen the click opened, here the results list.
        Activity results = host.click(R.id.btn_search);
        assertTrue(results instanceof SearchResultsActivity);
        List<String> rows = rows(list(results));
        // The row list is the failure message, so a wrong count shows every row that was found.
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("Nail Corner") && rows.get(0).contains(results.getString(R.string.no_partner_message)));
        // The expected text is built from the same Calendar set to 11:00 and formatted in the
        // default locale: full weekday name, two-digit day, short month and 24-hour time.
        day.set(Calendar.HOUR_OF_DAY, 11);
        day.set(Calendar.MINUTE, 0);
        String when = new SimpleDateFormat("EEEE dd MMM, HH:mm", Locale.getDefault()).format(day.getTime());
        assertTrue(rows.get(1), rows.get(1).contains("Studio Bella") && rows.get(1).contains("First free hour: " + when));

        // Sorted by number of comments, the commented salon comes first.
        shadowOf(results).clickMenuItem(R.id.menu_results_sort);
        Host.idle();
        tap(host, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Number of comments");
        // The rows are read again from the same results screen, so the sort reorders that screen's
        // list.
        assertTrue(rows(list(results)).get(0).contains("Studio Bella"));
    }

    @Test
    public void searchesSalonsByNameAroundMe() {
        Host host = new Host();
        host.launch(HomeActivity.class);
        // The screen returned by the click is kept so its fields can be read and it can be
        // compared with the top screen later.
        Activity search = host.click(R.id.btn_saloons);
        ((EditText) search.findViewById(R.id.edit_saloon)).setText("ur");
        // Two letters and no area: the screen asks for more and stays.
        host.click(R.id.btn_search);
        // The expected message is formatted from the same resource and constant, so it tracks the
        // minimum. "ur" fails the check only while that minimum is above two.
        assertTrue(Host.dialogTexts().contains(search.getString(R.string.name_or_location_needed, SearchActivity.VALIDATION_NAME_MIN_CHARS)));
        // The same instance still on top means no results screen was started.
        assertSame(search, host.top());

        // The location is simulated before the button is clicked, so one is already known when the
        // screen asks for it.
        locate(44.465, 26.105);
        host.click(R.id.btn_my_location);
        assertEquals("My location", ((Button) search.findViewById(R.id.btn_area)).getText().toString());
        List<String> rows = rows(list(host.click(R.id.btn_search)));
        assertEquals(rows.toString(), 1, rows.size());
        // (?s) lets .* cross line breaks. Each row line ends in a newline, and 1\d\d accepts any
        // whole distance from 100 to 199 m, so the test does not pin one exact distance.
        assertTrue(rows.get(0), rows.get(0).matches("(?s).*Urban Cut\n.*Floreasca Avenue 40, Bucharest\n1\\d\\d m away\nHair\n.*"));
    }

    @Test
    public void searchesStylistsByName() {
        Host host = new Host();
        host.launch(HomeActivity.class);
        Activity search = host.click(R.id.btn_stylists);
        ((EditText) search.findViewById(R.id.edit_stylist)).setText("Elena");
        AdapterView<?> list = list(host.click(R.id.btn_search));
        assertEquals(1, list.getAdapter().getCount());
        // A null convert view makes the adapter build a fresh row.
        View row = list.getAdapter().getView(0, null, list);
        String texts = Host.texts(row);
        // startsWith leaves every text after the weekday labels unchecked.
        assertTrue(texts, texts.startsWith("Elena Dumitru\nStudio Bella\nLipscani Street 12, Bucharest\nMo\nTu\nWe\nTh\nFr\nSa\nSu\n"));
        // One icon for each of her two categories.
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.services)).getChildCount());
    }

    /** A screen left while it waits for a first fix stops the location updates it asked for. */
    @Test
    public void leftScreensStopTheirLocationUpdates() {
        Host host = new Host();
        host.launch(HomeActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        // Permission is granted but no location is simulated, so the screens keep waiting for
        // their first one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager manager = shadowOf(app.getSystemService(LocationManager.class));
        host.click(R.id.btn_saloons);
        host.click(R.id.btn_my_location);
        // This is the baseline: the listeners registered once the search screen has asked for its
        // location.
        int searchListeners = manager.getLocationUpdateListeners().size();
        Activity areas = host.click(R.id.btn_area);
        // The first row view of the areas screen is clicked directly. Only a click listener set on
        // that row view can react, not the list's item click.
        list(areas).getAdapter().getView(0, null, list(areas)).performClick();
        host.follow();
        // The screen that the row opened registered listeners of its own on top of the baseline.
        assertTrue(manager.getLocationUpdateListeners().size() > searchListeners);
        areas.finish();
        host.follow();
        // Finishing that screen brings the count back to the baseline, so it removed every
        // listener it added.
        assertEquals(searchListeners, manager.getLocationUpdateListeners().size());
        host.top().finish();
        host.follow();
        // With the search screen finished too, no listener is left, so Home itself holds none.
        assertEquals(0, manager.getLocationUpdateListeners().size());
    }

    /** The categories a caller hands to the services screen are the ones it lists. */
    @Test
    public void servicesScreenListsTheCategoriesGiven() {
        Host host = new Host();
        host.launch(HomeActivity.class);
        // The array as Android delivers it after the trip through the system.
        Parcelable[] categories = {new ServiceCategory(7, "Barber", "")};
        Activity services = host.launch(new Intent(App.getInstance(), ServicesActivity.class)
                .putExtra(ServicesActivity.EXTRA_DO_NOT_SHOW_SERVICES, true).putExtra(ServicesActivity.EXTRA_CATEGORIES, categories));
        // The first row is Any service, ahead of the categories given, and each row's text ends
        // with a newline.
        assertEquals("[Any service\n, Barber\n]", rows(list(services)).toString());
    }

    @Test
    public void pickerShowsTheStartMinuteAndRoundsAPastHourUp() {
        // clock changes the JVM-wide default zone, which would leak into later tests, so the old
        // zone is restored in finally.
        TimeZone zone = TimeZone.getDefault();
        try {
            Host host = new Host();
            host.launch(HomeActivity.class);
            Activity search = host.click(R.id.btn_reserve);
            // At 10:30 the picker opens on 10:30.
            clock(10, 30);
            host.click(R.id.btn_pick_date);
            Dialog picker = ShadowDialog.getLatestDialog();
            TimePicker time = picker.findViewById(R.id.timePicker);
            assertEquals(10, time.getHour());
            // The minute wheel steps by ten: its third step shows 30.
            assertEquals(3, time.getMinute());
            picker.findViewById(R.id.btn_cancel).performClick();

            // At 10:55 an hour already begun, 10:00, gives the next free step, 11:00 today.
            clock(10, 55);
            host.click(R.id.btn_pick_date);
            picker = ShadowDialog.getLatestDialog();
            time = picker.findViewById(R.id.timePicker);
            time.setHour(10);
            time.setMinute(0);
            picker.findViewById(R.id.btn_ok).performClick();
            Host.idle();
            // Calendar.getInstance uses the zone clock just set, so "today" and 11:00 are the
            // device's.
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, 11);
            next.set(Calendar.MINUTE, 0);
            String shown = ((Button) search.findViewById(R.id.btn_pick_date)).getText().toString();
            // The button shows a two-digit day, the full month name and 24-hour time in the
            // default locale.
            assertEquals(new SimpleDateFormat("dd MMMM, HH:mm", Locale.getDefault()).format(next.getTime()), shown);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Moves the device to the zone where its clock reads this time now, 5 seconds into the minute. */
    private static void clock(int hour, int minute) {
        long day = 86400000L;
        // The offset is the target time of day plus 5 s, minus the current UTC time of day,
        // wrapped into one day. The 5 s leave 55 s before the minute turns. Example, target 10:30:
        // at 08:00:00 UTC, 37,805,000 - 28,800,000 = 9,005,000 ms, or +2:30:05. At 22:00 UTC,
        // 37,805,000 - 79,200,000 wraps to 45,005,000.
        long offset = Math.floorMod(((hour * 60L + minute) * 60 + 5) * 1000 - System.currentTimeMillis() % day, day);
        // Offsets above half a day are moved down one day, so the 22:00 case becomes -41,395,000
        // ms, or -11:29:55. A SimpleTimeZone with no daylight rules keeps the offset fixed, and a
        // value within half a day always fits the int cast.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
    }

    /** Gives the app location permission and a fresh fix, as the device would. */
    static void locate(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        // The GPS provider is enabled so that it is listed and can deliver the location.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The location is stamped with the current time, so it counts as fresh.
        fix.setTime(System.currentTimeMillis());
        // simulateLocation passes the location to the shadow LocationManager, which hands it to
        // the listeners registered with it.
        shadowOf(manager).simulateLocation(fix);
    }

    /** The list view of a screen: its own, or the one of its fragment. */
    static AdapterView<?> list(Activity screen) {
        View list = screen.findViewById(R.id.list);
        // R.id.list is tried first. If neither id is found, the cast of null simply returns null.
        return (AdapterView<?>) (list != null ? list : screen.findViewById(R.id.listview));
    }

    /** The texts of each row of a list, one string each. */
    static List<String> rows(AdapterView<?> list) {
        // Idling first lets pending main-looper work update the adapter before it is read.
        Host.idle();
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convert view builds a new row for each index, so no row view is reused
            // between reads.
            rows.add(Host.texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** Taps the first row showing the text, as a user would, and follows what it starts. */
    static Activity tap(Host host, AdapterView<?> list, String text) {
        Host.idle();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // contains matches substrings, so the first row whose text includes the label wins.
            if (Host.texts(row).contains(text)) {
                // performItemClick goes through the list's item click listener with the row's
                // position and id, as a real tap does.
                list.performItemClick(row, i, adapter.getItemId(i));
                return host.follow();
            }
        }
        // fail throws, so the return below is only there for the compiler.
        fail("no row " + text + " in " + rows(list));
        return null;
    }
}
