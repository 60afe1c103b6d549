/*
 * Describes a transit line as Jackson reads it from a reply and as Realm stores it, keyed by
 * gtfsId. Scalar fields are filled directly, while trips and patterns arrive through setters that
 * refill the lists created in the constructor. The constructor seeds every persisted field with an
 * empty string, zero or an empty list through the Realm setters, so a fresh object carries no
 * nulls.
 */
package com.fenvozo.orariGTT.Model.MATO.types;

import com.fenvozo.orariGTT.Model.Deviazione;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.com_fenvozo_orariGTT_Model_MATO_types_RouteRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;

public class Route implements RealmModel, com_fenvozo_orariGTT_Model_MATO_types_RouteRealmProxyInterface {

    /**
     * Context injection must come before the setter calls so that a Realm-managed instance
     * receives these defaults through its own storage.
     */
    public Route() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$id("");
        this.realmSet$gtfsId("");
        this.realmSet$shortName("");
        this.realmSet$longName("");
        this.realmSet$type(0);
        this.realmSet$desc("");
        this.realmSet$color("");
        this.realmSet$textColor("");
        this.realmSet$trips(new RealmList<Trip>());
        this.realmSet$patterns(new RealmList<Pattern>());
    }

    /**
     * Realm field names for queries; there are no constants here for color or textColor.
     */
    public static final String RealmFieldId = "id";
    public static final String RealmFieldGtfsId = "gtfsId";
    public static final String RealmFieldShortName = "shortName";
    public static final String RealmFieldLongName = "longName";
    public static final String RealmFieldRouteType = "type";
    public static final String RealmFieldDesc = "desc";
    public static final String RealmFieldTrips = "trips";
    public static final String RealmFieldPatterns = "patterns";

    @JsonProperty("id")
    public String id;

    /**
     * Primary key, so Realm keeps at most one stored Route per gtfsId; the separate id field
     * carries no such rule.
     */
    @PrimaryKey
    @JsonProperty("gtfsId")
    public String gtfsId;

    @JsonProperty("shortName")
    public String shortName;

    @JsonProperty("longName")
    public String longName;

    /**
     * Boxed, so a JSON null leaves it null even though the constructor starts it at 0.
     */
    @JsonProperty("type")
    public Integer type;

    @JsonProperty("desc")
    public String desc;

    @JsonProperty("color")
    public String color;

    @JsonProperty("textColor")
    public String textColor;


    /**
     * Jackson skips the list fields and calls the setters below, which keep the constructor's list
     * and replace its contents; a repeated call overwrites rather than appends, and value must be
     * non-null.
     */
    @JsonIgnore
    public RealmList<Trip> trips;
    @JsonProperty("trips")
    public void setTrips(ArrayList<Trip> value) {
        this.realmGet$trips().clear();
        this.realmGet$trips().addAll(value);
    }

    @JsonIgnore
    public RealmList<Pattern> patterns;
    @JsonProperty("patterns")
    public void setPatterns(ArrayList<Pattern> value) {
        this.realmGet$patterns().clear();
        this.realmGet$patterns().addAll(value);
    }

    /**
     * Not read from JSON and without a Realm accessor pair, so it stays null until assigned
     * directly.
     */
    @JsonIgnore
    public Deviazione deviazione;

    /**
     * Each accessor only reads or writes its own field; together they satisfy the Realm proxy
     * interface.
     */
    @Override
    public String realmGet$color() {
        return color;
    }

    @Override
    public String realmGet$desc() {
        return desc;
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
    public String realmGet$longName() {
        return longName;
    }

    @Override
    public RealmList<Pattern> realmGet$patterns() {
        return patterns;
    }

    @Override
    public String realmGet$shortName() {
        return shortName;
    }

    @Override
    public String realmGet$textColor() {
        return textColor;
    }

    @Override
    public RealmList<Trip> realmGet$trips() {
        return trips;
    }

    @Override
    public Integer realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$color(String color) {
        this.color = color;
    }

    @Override
    public void realmSet$desc(String desc) {
        this.desc = desc;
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
    public void realmSet$longName(String longName) {
        this.longName = longName;
    }

    @Override
    public void realmSet$patterns(RealmList<Pattern> patterns) {
        this.patterns = patterns;
    }

    @Override
    public void realmSet$shortName(String shortName) {
        this.shortName = shortName;
    }

    @Override
    public void realmSet$textColor(String textColor) {
        this.textColor = textColor;
    }

    @Override
    public void realmSet$trips(RealmList<Trip> trips) {
        this.trips = trips;
    }

    @Override
    public void realmSet$type(Integer type) {
        this.type = type;
    }
}
