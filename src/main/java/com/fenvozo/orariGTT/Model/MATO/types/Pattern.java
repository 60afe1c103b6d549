/*
 * Describes one stop sequence of a route. Jackson fills the scalar fields directly and the stops
 * through setStops, and Realm persists them through the proxy accessors. Helper methods derive a
 * display name and an encoded polyline from that stored state. The constructor gives every field a
 * non-null default, including an empty stop list that setStops later refills.
 */
package com.fenvozo.orariGTT.Model.MATO.types;

import app.geo.PolylineDecoder;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;

import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.com_fenvozo_orariGTT_Model_MATO_types_PatternRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class Pattern implements RealmModel, com_fenvozo_orariGTT_Model_MATO_types_PatternRealmProxyInterface {

    public static final String RealmFieldId = "id";
    public static final String RealmFieldCode = "code";
    public static final String RealmFieldName = "name";
    public static final String RealmFieldHeadsign = "headsign";
    public static final String RealmFieldStops = "stops";

    public Pattern() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$id("");
        this.realmSet$code("");
        this.realmSet$name("");
        this.realmSet$headsign("");
        this.realmSet$stops(new RealmList<Stop>());
    }

    @JsonProperty("id")
    public String id;

    @JsonProperty("code")
    public String code;

    @JsonProperty("name")
    public String name;

    @JsonProperty("headsign")
    public String headsign;

    /**
     * Jackson skips this field and calls setStops instead, so the list created in the constructor
     * is kept and only its contents change.
     */
    @JsonIgnore
    public RealmList<Stop> stops;
    @JsonProperty("stops")
    public void setStops(ArrayList<Stop> value) {
        // Clearing first makes a repeated call replace the stops rather than append; value must be
        // non-null for addAll.
        this.realmGet$stops().clear();
        this.realmGet$stops().addAll(value);
    }

    @JsonIgnore
    public String getNameWithoutGtfsCodesInEnglish(){
        // Drops every parenthesised pair of tokens joined by a colon with no spaces inside, e.g.
        // "4 (ab:12) to Centre" becomes "4  to Centre", leaving the double space.
        return this.realmGet$name().replaceAll("(?:\\()([0-z,0-Z])+\\:([0-z,0-Z])+\\)", "");
    }

    @JsonIgnore
    public String getNameWithoutGtfsCodesInItalian(){
        // After the same removal, swaps the space-delimited words, e.g. "4 from A to B" becomes "4
        // da A direzione B".
        return this.realmGet$name().replaceAll("(?:\\()([0-z,0-Z])+\\:([0-z,0-Z])+\\)", "").replaceAll(" from ", " da ").replaceAll(" to ", " direzione ");
    }

    @JsonIgnore
    public String getPolyLineString(){
        // Points follow the stored stop order, so the polyline traces the pattern as listed.
        List<LatLng> points = new ArrayList<>();
        for (Stop stop: this.realmGet$stops()) {
            points.add(new LatLng(stop.realmGet$latitude(), stop.realmGet$longitude()));
        }

        return PolylineDecoder.encode(points);
    }

    @Override
    public String realmGet$code() {
        return code;
    }

    @Override
    public String realmGet$headsign() {
        return headsign;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public RealmList<Stop> realmGet$stops() {
        return stops;
    }

    @Override
    public void realmSet$code(String code) {
        this.code = code;
    }

    @Override
    public void realmSet$headsign(String headsign) {
        this.headsign = headsign;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$stops(RealmList<Stop> stops) {
        this.stops = stops;
    }
}
