package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.solvebex.laso.activities.AppointmentActivity;
import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.SalonDetailsActivity;
import com.solvebex.laso.connection.VolleyQueue;
import com.solvebex.laso.models.Service;
import com.solvebex.laso.ui.CalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Book an appointment. Also the small steps the other tests of the user's screens share.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {

    private TimeZone mZone;

    /** The stub server gives its hours in UTC; the device shows them in its own zone. */
    @Before
    public void utc() {
        mZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void booksAStylistAtAFreeHour() {
        Host host = new Host();
        Accounts.loggedIn(host);
        host.launch(HomeActivity.class);
        host.launch(new Intent(App.getInstance(), SalonDetailsActivity.class).putExtra(SalonDetailsActivity.EXTRA_SALON_ID, 1L));
        host.click(R.id.btn_action_reservation);
        service(host, "Women's haircut");
        host.click(R.id.btn_add_service);
        Activity booking = service(host, "Blow-dry");
        assertTrue(booking instanceof AppointmentActivity);
        assertEquals(2, ((ViewGroup) booking.findViewById(R.id.content)).getChildCount());
        assertEquals(2, ((ViewGroup) booking.findViewById(R.id.header_services)).getChildCount());

        int saves = count("save_appointment");
        host.click(R.id.btn_new_appointment);
        assertTrue(host.texts(), host.texts().contains(booking.getString(R.string.appointment_not_ready)));
        assertEquals(saves, count("save_appointment"));

        host.click(R.id.header);
        Calendar day = workday(host);
        Map<String, View> hours = hours(booking, "Maria Ionescu");
        String hour = hours.keySet().iterator().next();
        hours.get(hour).performClick();
        assertTrue(host.texts(), host.texts().contains("With Maria Ionescu"));
        host.click(R.id.btn_new_appointment);
        String saved = Host.dialogTexts();
        assertTrue(saved, saved.contains("Studio Bella") && saved.contains("la ora " + hour)
                && saved.contains(String.format("%02d ", day.get(Calendar.DAY_OF_MONTH))) && saved.contains(" " + day.get(Calendar.YEAR)));
        ok(host);
        assertTrue(host.top() instanceof SalonDetailsActivity);

        host.click(R.id.btn_action_reservation);
        service(host, "Women's haircut");
        host.click(R.id.header);
        workday(host);
        assertFalse(hours(host.top(), "Maria Ionescu").containsKey(hour));
    }

    @Test
    public void asksForTheSearchedDayFromMidnightAndShowsAFailure() {
        Host host = new Host();
        Accounts.loggedIn(host);
        host.launch(HomeActivity.class);
        // The date and hour of a search reach the booking through the salon's details, here 15:30.
        Calendar searched = Calendar.getInstance();
        searched.add(Calendar.DAY_OF_MONTH, 2);
        searched.set(Calendar.HOUR_OF_DAY, 15);
        searched.set(Calendar.MINUTE, 30);
        host.launch(new Intent(App.getInstance(), SalonDetailsActivity.class).putExtra(SalonDetailsActivity.EXTRA_SALON_ID, 1L)
                .putExtra("date", searched.getTime()));
        host.click(R.id.btn_action_reservation);
        List<Map.Entry<String, Response.ErrorListener>> held = hold("/salon_appointment/");
        // With a date, the new group opens at once and asks for that day.
        Activity booking = service(host, "Women's haircut");
        String url = held.get(0).getKey();
        long midnight = searched.getTimeInMillis() / 86400000 * 86400;
        assertTrue(url, url.matches(".*[?&]date=" + midnight + "(&.*)?"));

        held.get(0).getValue().onErrorResponse(SERVER_ERROR);
        assertTrue(host.texts(), host.texts().contains(booking.getString(R.string.error_appointment_stylists)));
    }

    /** A reply of the server that failed on its side. */
    static final VolleyError SERVER_ERROR = new ServerError(new NetworkResponse(500, new byte[0], false, 0, null));

    /**
     * Holds back the next request whose URL holds this text, as a slow server would: it is kept as
     * its URL and its error listener, through which the test answers it later.
     */
    static List<Map.Entry<String, Response.ErrorListener>> hold(String path) {
        List<Map.Entry<String, Response.ErrorListener>> held = new ArrayList<>();
        VolleyQueue.getInstance(App.getInstance()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (held.isEmpty() && event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains(path)) {
                held.add(new AbstractMap.SimpleEntry<>(request.getUrl(), request.getErrorListener()));
                request.cancel();
            }
        });
        return held;
    }

    /** Picks the service in the services picker on top; returns the screen after it. */
    static Activity service(Host host, String name) {
        ExpandableListView list = host.top().findViewById(R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((Service) adapter.getChild(g, c)).getName().equals(name)) {
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    return host.follow();
                }
            }
        }
        throw new AssertionError("no service " + name);
    }

    /** Moves the open group's calendar to the first day after today that is Monday to Friday. */
    private static Calendar workday(Host host) {
        CalendarView calendar = host.top().findViewById(R.id.calendar);
        Calendar day = Calendar.getInstance();
        do {
            calendar.offsetDate(1);
            host.follow();
            day.setTime(calendar.getCurrentDate());
        } while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        return day;
    }

    /** The hour buttons shown for a stylist in the open group, by their text. */
    private static Map<String, View> hours(Activity booking, String stylist) {
        Map<String, View> hours = new LinkedHashMap<>();
        ViewGroup stylists = booking.findViewById(R.id.stylists);
        for (int i = 0; i < stylists.getChildCount(); i++) {
            View row = stylists.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(stylist)) {
                ViewGroup table = row.findViewById(R.id.hour_table);
                for (int h = 0; h < table.getChildCount(); h++) {
                    hours.put(((TextView) table.getChildAt(h).findViewById(R.id.title)).getText().toString(), table.getChildAt(h));
                }
            }
        }
        return hours;
    }

    /** How many requests to this endpoint the server has answered so far. */
    static int count(String endpoint) {
        Matcher m = Pattern.compile("/" + endpoint + "/").matcher(Host.serverLog());
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    /** Sends a request as the logged-in user, the way another device of the same user would. */
    static void call(String endpoint, String body) {
        String reply = Accounts.post(endpoint, "token=" + App.getInstance().getPreferences().getLoggedInUser().getToken() + "&" + body);
        assertEquals("{\"status\":\"ok\"}", reply);
    }

    /** Books a stylist for one service at the given time (epoch seconds); the server notifies the user. */
    static void book(long stylist, long service, long start) {
        call("save_appointment", "appointment_id=0&info=" + URLEncoder.encode(
                "[{\"id\":" + stylist + ",\"services\":[" + service + "],\"timestart\":" + start + "}]", StandardCharsets.UTF_8));
    }

    /** Presses the positive button of the dialog on top and follows what it starts. */
    static Activity ok(Host host) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.follow();
    }

    /** Picks a row of the list dialog on top. */
    static Activity pick(Host host, int which) {
        Host.idle();
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, which, which);
        return host.follow();
    }
}
