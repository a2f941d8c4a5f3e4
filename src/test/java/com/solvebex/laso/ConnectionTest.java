package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solvebex.laso.connection.ApiResponse;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.connection.VolleyQueue;
import com.solvebex.laso.models.User;
import com.solvebex.laso.services.SynchronizationJob;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Connection: the session token goes with each request, and a 401 logs out and retries once without it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void unknownTokenLogsOutAndRetriesOnceWithoutIt() throws Exception {
        Host.server();
        Preferences prefs = App.getInstance().getPreferences();

        // A blocking request (the sync): the server refuses the stale token, the retry is answered.
        prefs.setLoggedInUser(staleUser());
        String before = Host.serverLog();
        SynchronizationJob.enqueueWork(App.getInstance(), new Intent(App.getInstance(), SynchronizationJob.class));
        Host.runJobs();
        assertEquals("[401, 200]", replies(Host.serverLog().substring(before.length()), "get_version"));
        assertEquals("[200]", replies(Host.serverLog().substring(before.length()), "get_cities"));
        assertNull(prefs.getLoggedInUser());
        assertEquals(3, App.getInstance().getDatabase().getCities().size());

        // A request answered on the main thread (a search) does the same.
        prefs.setLoggedInUser(staleUser());
        before = Host.serverLog();
        JSONArray[] found = new JSONArray[1];
        Connection.findSalonsByName(App.getInstance(), 0, 0, 0, 0, "Bella", response -> found[0] = response, null);
        assertTrue(Host.waitFor(() -> found[0] != null));
        assertEquals("[401, 200]", replies(Host.serverLog().substring(before.length()), "salon_search"));
        assertEquals("Studio Bella", found[0].getJSONObject(0).getString("name"));
        assertNull(prefs.getLoggedInUser());
    }

    /** A blocking POST carries its form fields, whether the reply is an object or an array. */
    @Test
    public void blockingPostSendsItsFields() throws Exception {
        String base = Host.server();
        VolleyQueue queue = VolleyQueue.getInstance(App.getInstance());
        ApiResponse[] replies = new ApiResponse[2];
        new Thread(() -> {
            replies[0] = queue.syncRequest(base + "/authentication/u/p", null,
                    Map.of("email", "ana@example.com", "password", "secret1"), VolleyQueue.ResponseType.JSON_OBJECT);
            replies[1] = queue.syncRequest(base + "/city_data/u/p", null, Map.of("id", "2"), VolleyQueue.ResponseType.JSON_ARRAY);
        }).start();
        assertTrue(Host.waitFor(() -> replies[1] != null));
        assertEquals(200, replies[0].code);
        assertEquals("ana@example.com", ((JSONObject) replies[0].data).getJSONObject("users").getString("email"));
        assertEquals(2, ((JSONArray) replies[1].data).length());
    }

    /** A stored user whose session the server does not know. */
    private static User staleUser() throws Exception {
        return new User(new JSONObject("{\"users\":{\"id\":7,\"first_name\":\"Ana\",\"last_name\":\"Test\",\"phone\":\"0700000000\","
                + "\"email\":\"stale@example.com\",\"status\":1,\"gender\":\"2\",\"token\":\"stale\"},\"UserSettings\":[]}"), "x");
    }

    /** The status codes the server answered for this endpoint, in order. */
    private static String replies(String log, String endpoint) {
        Matcher m = Pattern.compile("/" + endpoint + "/\\S+ -> (\\d+)").matcher(log);
        StringBuilder codes = new StringBuilder();
        while (m.find()) {
            codes.append(codes.length() == 0 ? "" : ", ").append(m.group(1));
        }
        return "[" + codes + "]";
    }
}
