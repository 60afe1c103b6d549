/*
 * Checks that JSON answers from the transit GraphQL server map onto the model types, and checks
 * the small rules the model adds on top of them. The read helper turns compact single-quoted
 * literals into real JSON and maps them onto QueryResponse, so each test reaches its object
 * through data.stop, data.routes or data.pattern. The remaining tests build model objects directly
 * and check derived accessors, the fallback of the enum parsers, and Parcel round trips of
 * SearchItem and Stop.
 */
package com.fenvozo.orariGTT.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvozo.orariGTT.Model.MATO.responses.QueryResponse;
import com.fenvozo.orariGTT.Model.MATO.types.Pattern;
import com.fenvozo.orariGTT.Model.MATO.types.Route;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.MATO.types.StopTime;
import com.fenvozo.orariGTT.Model.MATO.types.base.Mode;
import com.fenvozo.orariGTT.Model.MATO.types.base.OccupancyStatus;
import com.fenvozo.orariGTT.Model.MATO.types.base.RealtimeState;
import com.fenvozo.orariGTT.Model.MATO.types.base.WheelchairBoarding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The transit server's answers as the loaders read them, and the model rules the screens use. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Every single quote becomes a double quote before parsing, so no text value in a test literal
     * can contain an apostrophe.
     */
    private static QueryResponse read(String json) throws Exception {
        // Configured as the loaders configure their mappers.
        ObjectMapper mapper = new ObjectMapper();
        // With Jackson's default of failing on unknown properties, the 'extra':1 field in the stop
        // answer would make readValue throw.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(json.replace('\'', '"'), QueryResponse.class);
    }

    @Test
    public void stopWithStoptimesIsReadFromTheGraphQLAnswer() throws Exception {
        // One stop carrying coordinates, a mode, two routes and one stop time whose trip holds its
        // own route and pattern, so both flat and nested mapping are checked.
        QueryResponse r = read("{'data':{'stop':{'id':'U3RvcDpndHQ6MTIz','gtfsId':'gtt:123','lat':45.07,'lon':7.68,"
                + "'code':'123','name':'Porta Nuova','vehicleMode':'TRAM','wheelchairBoarding':'POSSIBLE','extra':1,"
                + "'routes':[{'gtfsId':'gtt:4U','shortName':'4','type':0},{'gtfsId':'gtt:15U','shortName':'15','type':0}],"
                + "'stoptimes':[{'serviceDay':1700000000,'realtimeArrival':30000,'scheduledArrival':29940,'realtime':true,"
                + "'realtimeState':'UPDATED','stopHeadsign':'Falchera','trip':{'gtfsId':'gtt:T1',"
                + "'route':{'gtfsId':'gtt:4U','shortName':'4'},'pattern':{'code':'gtt:4U:0:01'}}}]}}}");
        Stop stop = r.data.stop;
        // The JSON lat and lon land in the latitude and longitude fields.
        assertEquals(45.07, stop.realmGet$latitude(), 0);
        assertEquals(7.68, stop.realmGet$longitude(), 0);
        // The feed id is derived from gtfsId: "gtt:123" yields "gtt".
        assertEquals("gtt", stop.getFeedId());
        assertEquals(Mode.TRAM, stop.getVehicleMode());
        assertEquals(WheelchairBoarding.POSSIBLE, stop.getWheelchairBoarding());
        // The routes' short names are joined by commas in answer order, so "4" and "15" give
        // "4,15".
        assertEquals("4,15", stop.getRoutesString());
        assertEquals(1, stop.stopTimes.size());
        StopTime t = stop.stopTimes.get(0);
        // assertSame shows that reading links each stop time back to the very Stop instance that
        // holds it, not to an equal copy.
        assertSame(stop, t.stop);
        assertEquals(RealtimeState.UPDATED, t.realtimeState);
        assertEquals("4", t.trip.route.realmGet$shortName());
        assertEquals("gtt:4U:0:01", t.trip.pattern.realmGet$code());
    }

    @Test
    public void routesAndPatternAreReadFromTheGraphQLAnswer() throws Exception {
        Route route = read("{'data':{'routes':[{'gtfsId':'gtt:4U','shortName':'4','longName':'Falchera - Drosso',"
                + "'patterns':[{'code':'gtt:4U:0:01','headsign':'Falchera'}]}]}}").data.routes.get(0);
        assertEquals("Falchera - Drosso", route.realmGet$longName());
        // Patterns nested inside a route are read as part of that route.
        assertEquals("gtt:4U:0:01", route.realmGet$patterns().get(0).realmGet$code());

        Pattern pattern = read("{'data':{'pattern':{'code':'gtt:4U:0:01','stops':[{'gtfsId':'gtt:1','lat':45.1,'lon':7.6},"
                + "{'gtfsId':'gtt:2','lat':45.2,'lon':7.7}]}}}").data.pattern;
        assertEquals(2, pattern.realmGet$stops().size());
        // Stops keep their answer order, so index 1 is the second stop, the one at 45.2.
        assertEquals(45.2, pattern.realmGet$stops().get(1).realmGet$latitude(), 0);
    }

    @Test
    public void aStopWithoutRoutesOrFeedShowsItsDefaults() {
        Stop stop = new Stop();
        // A stop with no routes shows "--" rather than an empty string.
        assertEquals("--", stop.getRoutesString());
        stop.realmSet$gtfsId("gt");
        // An id that is too short to hold a feed prefix, "gt", yields null, while "gtt123", which
        // has no colon, comes back whole.
        assertNull(stop.getFeedId());
        stop.realmSet$gtfsId("gtt123");
        assertEquals("gtt123", stop.getFeedId());
    }

    @Test
    public void unknownEnumValuesBecomeUnknown() {
        assertEquals(Mode.BUS, Mode.safeValueOf("BUS"));
        // The name must match a constant exactly: lower-case "bus" gives $UNKNOWN, as do null and,
        // below, an empty string.
        assertEquals(Mode.$UNKNOWN, Mode.safeValueOf("bus"));
        assertEquals(Mode.$UNKNOWN, Mode.safeValueOf(null));
        assertEquals(RealtimeState.$UNKNOWN, RealtimeState.safeValueOf("LATE"));
        assertEquals(WheelchairBoarding.$UNKNOWN, WheelchairBoarding.safeValueOf(""));
        assertEquals(OccupancyStatus.FULL, OccupancyStatus.safeValueOf("FULL"));
    }

    @Test
    public void searchItemAndStopSurviveAParcel() {
        SearchItem item = new SearchItem();
        item.setGtfsId("gtt:123");
        // With AUTO_FILL as the source, the exit text is set without dropping the picked stop's
        // gtfsId.
        item.setExitText("123", SearchItem.InputSource.AUTO_FILL);
        item.setTime("08:00");
        item.setData("17/12/2026");
        Parcel p = Parcel.obtain();
        item.writeToParcel(p, 0);
        // The parcel is rewound after writing, because createFromParcel reads from the current
        // position, which is still at the end of the written data.
        p.setDataPosition(0);
        SearchItem back = SearchItem.CREATOR.createFromParcel(p);
        assertEquals("gtt:123", back.getGtfsId());
        assertEquals("123", back.getExitText());
        assertEquals("08:00", back.getTime());
        assertEquals("17/12/2026", back.getData());
        // The stop id also survives the round trip and reads "123".
        assertEquals("123", back.getStopId());

        // Text typed by the user no longer names the picked stop.
        back.setExitText("Porta", SearchItem.InputSource.USER_INPUT);
        assertNull(back.getGtfsId());

        Stop stop = new Stop();
        stop.realmSet$gtfsId("gtt:123");
        stop.realmSet$latitude(45.07);
        // Only the fields set here are checked after the Stop round trip; vehicleType is a plain
        // number here, not the Mode read from JSON.
        stop.realmSet$vehicleType(3);
        stop.realmSet$name("Porta Nuova");
        p = Parcel.obtain();
        stop.writeToParcel(p, 0);
        p.setDataPosition(0);
        Stop s = Stop.CREATOR.createFromParcel(p);
        assertEquals("gtt:123", s.realmGet$gtfsId());
        assertEquals(45.07, s.realmGet$latitude(), 0);
        assertEquals(3, s.realmGet$vehicleType());
        assertEquals("Porta Nuova", s.realmGet$name());
    }
}
