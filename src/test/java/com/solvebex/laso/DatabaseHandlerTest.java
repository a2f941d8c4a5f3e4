/*
 * Checks that each database insert replaces the stored rows of its kind instead of adding to them.
 * Areas are replaced per city, and replacing service categories also replaces the services nested
 * in them. The helpers build the models from JSON the way server replies would carry them.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solvebex.laso.models.Area;
import com.solvebex.laso.models.City;
import com.solvebex.laso.models.DatabaseHandler;
import com.solvebex.laso.models.ServiceCategory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** DatabaseHandler: each sync's lists replace what the last one stored. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    @Test
    public void insertsReplaceTheStoredLists() throws Exception {
        DatabaseHandler db = App.getInstance().getDatabase();
        db.insertCities(Arrays.asList(new City(1, "Bucharest"), new City(2, "Cluj-Napoca")));
        // The second list replaces the first whole: the entry with id 2 is gone and id 1 takes its
        // new name. Of the two entries with id 3, the later one is kept, and the stored order is
        // not the order of insertion.
        db.insertCities(Arrays.asList(new City(3, "Iasi"), new City(1, "Bucuresti"), new City(3, "Iasi (Copou)")));
        assertEquals("[1 Bucuresti, 3 Iasi (Copou)]", cities(db.getCities()));

        // Area lists are kept per city. The insert for city 2 leaves city 1's two areas, and the
        // later insert for city 1 drops them, leaving one.
        db.insertAreas(Arrays.asList(area(1, 1, "Old Town"), area(2, 1, "Floreasca")), 1);
        db.insertAreas(Collections.singletonList(area(4, 2, "Centre")), 2);
        db.insertAreas(Collections.singletonList(area(3, 1, "Drumul Taberei")), 1);
        assertEquals("Drumul Taberei", db.getAreas(1).get(0).getName());
        assertEquals(1, db.getAreas(1).size());
        assertEquals("Centre", db.getAreas(2).get(0).getName());

        db.insertServiceCategories(Arrays.asList(category(1, "Hair", "{\"id\":101,\"name\":\"Cut\",\"group\":5}"),
                category(2, "Nails", "{\"id\":201,\"name\":\"Manicure\"}")));
        // Replacing the categories also drops their old services. Service 101 belonged to the
        // first list and is no longer found. Service 102 keeps its own group 6 and takes category
        // id 1 from the category that holds it.
        db.insertServiceCategories(Collections.singletonList(category(1, "Hair and beauty", "{\"id\":102,\"name\":\"Blow-dry\",\"group\":6}")));
        List<ServiceCategory> categories = db.getServiceCategories();
        assertEquals(1, categories.size());
        assertEquals("Hair and beauty", categories.get(0).getName());
        assertNull(db.getService(101));
        assertEquals(6, db.getService(102).getGroupId());
        assertEquals(1, db.getService(102).getCategoryId());
    }

    private static Area area(long id, long city, String name) throws Exception {
        return new Area(new JSONObject().put("id", id).put("city_id", city).put("name", name)
                .put("latitude", 44.4).put("longitude", 26.1));
    }

    private static ServiceCategory category(long id, String name, String service) throws Exception {
        // The JSON is built by joining strings, so names must not contain quotes. The one service
        // object is placed as the only element of the Services array.
        return new ServiceCategory(new JSONObject("{\"id\":" + id + ",\"name\":\"" + name + "\",\"image\":\"x\",\"Services\":["
                + service + "]}"));
    }

    /**
     * Separators go only between entries. For example, ids 1 and 3 render as "[1 Bucuresti, 3 Iasi
     * (Copou)]".
     */
    private static String cities(List<City> cities) {
        StringBuilder out = new StringBuilder();
        for (City city : cities) {
            out.append(out.length() == 0 ? "" : ", ").append(city.getId()).append(' ').append(city.getName());
        }
        return "[" + out + "]";
    }
}
