/*
 * Tests the booking models and one picker screen: how Appointment sorts services into
 * AppointmentGroups by group id, when it is ready to submit and what it serializes, which group
 * the services picker hands back, how MyAppointment parses a server reply, and how far
 * CalendarView lets the date step back. The picked helper starts the picker with a salon and a
 * cached catalogue, clicks a child row and reads the Service from the result intent; service
 * passes its group argument twice to the Service constructor.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;

import com.solvebex.laso.activities.AppointmentServicesActivity;
import com.solvebex.laso.models.Appointment;
import com.solvebex.laso.models.AppointmentGroup;
import com.solvebex.laso.models.MyAppointment;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Service;
import com.solvebex.laso.models.ServiceCategory;
import com.solvebex.laso.models.Stylist;
import com.solvebex.laso.ui.CalendarView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The rules of booking: groups, readiness, the catalogue's groups; my appointments' parsing. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentModelsTest {

    @Test
    public void servicesSharingAGroupAreBookedTogether() throws JSONException {
        // cut and dry share group 1 and nails is alone in group 3, so two groups are expected.
        Service cut = service(101, 1), dry = service(103, 1), nails = service(201, 3);
        Appointment appointment = new Appointment();
        appointment.addService(cut);
        appointment.addService(nails);
        appointment.addService(dry);
        // Adding cut a second time leaves group 0 as [cut, dry], so a service already in a group
        // is not added again.
        appointment.addService(cut);
        List<AppointmentGroup> groups = appointment.getGroups();
        assertEquals(2, groups.size());
        assertEquals(List.of(cut, dry), groups.get(0).getServices());
        assertEquals(List.of(nails), groups.get(1).getServices());

        Stylist stylist = Stylist.parseStylistAppointment(new JSONObject("{id:4,name:'Radu',rating:0,nr_comments:0,picture:''}"));
        // Only the first group has a time and stylist here, so the appointment is not yet ready.
        groups.get(0).setSelection(new Date(2000000000000L), stylist);
        assertFalse(appointment.isReadyToSubmit());
        groups.get(1).setSelection(new Date(2000003600000L), stylist);
        assertTrue(appointment.isReadyToSubmit());
        JSONArray info = new JSONArray(appointment.toString());
        assertEquals(2, info.length());
        // The serialized group holds the stylist id, its service ids in order, and the start in
        // seconds: 2000000000000 ms becomes 2000000000.
        assertEquals("{\"id\":4,\"services\":[101,103],\"timestart\":2000000000}", info.get(0).toString());
        // After a service leaves group 0 the appointment is no longer ready and only one group is
        // serialized, so the changed group needs choosing again.
        groups.get(0).removeService(dry);
        assertFalse(appointment.isReadyToSubmit());
        assertEquals(1, new JSONArray(appointment.toString()).length());

        Appointment forStylist = new Appointment();
        // With a group made as (0, 0) already present, both cut and nails land in it despite their
        // different groups.
        forStylist.getGroups().add(new AppointmentGroup(0, 0));
        forStylist.addService(cut);
        forStylist.addService(nails);
        assertEquals(1, forStylist.getGroups().size());
        assertEquals(List.of(cut, nails), forStylist.getGroups().get(0).getServices());
    }

    @Test
    public void theCataloguesGroupOverridesTheSalons() throws JSONException {
        // The local database holds Women's haircut with group 1 for salon 1, while the salon's
        // catalogue below puts it in group 7.
        App.getInstance().getDatabase().insertServices(Collections.singletonList(new Service(101, "Women's haircut", 1, 1, 0)), 1);
        ArrayList<ServiceCategory> offers = new ArrayList<>();
        offers.add(new ServiceCategory(new JSONObject("{id:1,name:'Hair',image:'',Services:["
                + "{id:101,name:'Women\\'s haircut',group:7,time_value:45},{id:105,name:'Beard trim',group:7,time_value:20},"
                + "{id:106,name:'Fringe',time_value:10}]}")));
        // Fringe has no group in the JSON, yet reads group 1.
        assertEquals(1, offers.get(0).getServices().get(2).getGroupId());
        // The haircut comes back with the database's group 1 over the catalogue's 7; Beard trim,
        // absent from the database, keeps 7.
        assertEquals(1, picked(offers, 0).getGroupId());
        assertEquals(7, picked(offers, 1).getGroupId());
    }

    @Test
    public void myAppointmentsKeepEachServiceOnce() throws JSONException {
        // The reply repeats id 101 and holds a string and a group without employe or services, to
        // test what parsing keeps.
        MyAppointment appointment = new MyAppointment(new JSONObject("{appointment_id:7,groups:["
                + "{start:100,employe:{name:'Radu'},services:[{id:101,name:'Cut'},{id:101,name:'Cut again'},{id:103,name:'Dry'}]},"
                + "'not a group',{start:200}]}"));
        // The string entry is skipped, leaving two groups.
        assertEquals(2, appointment.getGroups().size());
        List<Service> services = appointment.getGroup(0).getServices();
        assertEquals(2, services.size());
        // Of the two entries with id 101 the first one is kept.
        assertEquals("Cut", services.get(0).getName());
        assertNull(appointment.getGroup(1).getEmployeName());
        assertNull(appointment.getSalonName());
        // A reply without groups fails to parse.
        assertThrows(JSONException.class, () -> new MyAppointment(new JSONObject("{appointment_id:8}")));
    }

    /** The calendar opened in the afternoon still steps back to a morning hour of that day. */
    @Test
    public void calendarsFirstDayStartsAtMidnight() {
        CalendarView calendar = new CalendarView(App.getInstance(), null);
        Calendar day = Calendar.getInstance();
        day.set(2030, Calendar.MAY, 6, 15, 0);
        // Minimum 6 May at 15:00, current 7 May at 09:00: one step back reaches 6 May 09:00,
        // earlier than 15:00 yet allowed, and a second step to 5 May is refused.
        calendar.setMinDate(day.getTime());
        day.set(2030, Calendar.MAY, 7, 9, 0);
        calendar.setCurrentDate(day.getTime());
        assertTrue(calendar.offsetDate(-1));
        assertFalse(calendar.offsetDate(-1));
    }

    /** Picks a service of the first category in the services picker; returns what it hands back. */
    private static Service picked(ArrayList<ServiceCategory> offers, int child) {
        Intent intent = new Intent(App.getInstance(), AppointmentServicesActivity.class)
                .putExtra(AppointmentServicesActivity.EXTRA_SALON, new Salon(1, "Studio Bella"))
                .putExtra(AppointmentServicesActivity.EXTRA_CACHED_DATA, offers);
        AppointmentServicesActivity picker = Robolectric.buildActivity(AppointmentServicesActivity.class, intent).setup().get();
        ExpandableListView list = picker.findViewById(R.id.list);
        // Once group 0 is expanded its header takes flat position 0 and its children follow from
        // 1, hence 1 + child below.
        list.expandGroup(0);
        list.performItemClick(null, 1 + child, 0);
        // The picker returns its choice in the result intent rather than starting another screen.
        return (Service) shadowOf(picker).getResultIntent().getSerializableExtra(AppointmentServicesActivity.EXTRA_SERVICE);
    }

    private static Service service(long id, long group) {
        return new Service(id, "service " + id, group, group, 0);
    }
}
