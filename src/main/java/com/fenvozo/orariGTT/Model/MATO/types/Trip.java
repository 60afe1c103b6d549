/*
 * Binds a trip from JSON and also serves as a Realm model, whose realmGet$/realmSet$ accessors
 * read and write the public fields directly. getPolyLineString walks the stops of the trip's
 * pattern in order and encodes their coordinates as a single polyline string.
 */
package com.fenvozo.orariGTT.Model.MATO.types;

import app.geo.PolylineDecoder;

import com.fenvozo.orariGTT.Model.MATO.types.base.OccupancyStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;

import io.realm.RealmModel;
import io.realm.com_fenvozo_orariGTT_Model_MATO_types_TripRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class Trip implements RealmModel, com_fenvozo_orariGTT_Model_MATO_types_TripRealmProxyInterface {

    public Trip() {
        // Realm-managed proxies are initialised before the defaults are set
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The defaults go through the setters rather than the fields, so a subclass that overrides
        // the setters also receives the empty id and gtfsId.
        realmSet$id("");
        realmSet$gtfsId("");
    }

    /**
     * These string constants match the names of the gtfsId, id and pattern fields declared below.
     */
    public static final String RealmFieldId = "id";
    public static final String RealmFieldGtfsId = "gtfsId";
    public static final String RealmFieldPattern = "pattern";

    @JsonProperty("gtfsId")
    public
    String gtfsId;

    @JsonProperty("occupancyStatus")
    public
    OccupancyStatus occupancyStatus;

    @JsonProperty("id")
    public
    String id;

    @JsonProperty("pattern")
    public Pattern pattern;

    @JsonProperty("route")
    public Route route;

    @JsonIgnore
    public String getPolyLineString() {
        List<LatLng> latLngs = new ArrayList<>();
        // Reads through the pattern accessor, so pattern must be set before this call. The order
        // of the stops becomes the order of the polyline's points, and an empty stop list encodes
        // an empty list.
        for (Stop stop : this.realmGet$pattern().realmGet$stops()) {
            latLngs.add(new LatLng(stop.realmGet$latitude(), stop.realmGet$longitude()));
        }
        return PolylineDecoder.encode(latLngs);
    }

    @Override
    public String realmGet$gtfsId() {
        return gtfsId;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public Pattern realmGet$pattern() {
        return pattern;
    }

    @Override
    public void realmSet$gtfsId(String gtfsId) {
        this.gtfsId = gtfsId;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$pattern(Pattern pattern) {
        this.pattern = pattern;
    }
}
