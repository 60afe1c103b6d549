/*
 * Models one stop as read from a reply, kept in Realm and passed between Android components as a
 * Parcelable. Jackson fills plain fields directly and routes wheelchair boarding, vehicle mode,
 * routes and stop times through setters, while Realm reads and writes the persisted fields through
 * the proxy accessors. Typed getters turn the stored raw strings into WheelchairBoarding and Mode
 * values, and getRoutesString builds a display list of route short names. Only scalar fields cross
 * a parcel, so routes and stop times are lost on that path.
 */
package com.fenvozo.orariGTT.Model.MATO.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvozo.orariGTT.Model.MATO.types.base.Mode;
import com.fenvozo.orariGTT.Model.MATO.types.base.WheelchairBoarding;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.com_fenvozo_orariGTT_Model_MATO_types_StopRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;

public class Stop implements RealmModel, Parcelable, com_fenvozo_orariGTT_Model_MATO_types_StopRealmProxyInterface {

    public static final String RealmFieldId = "id";
    public static final String RealmFieldGtfsId = "gtfsId";
    public static final String RealmFieldLat = "latitude";
    public static final String RealmFieldLon = "longitude";
    public static final String RealmFieldCode = "code";
    public static final String RealmFieldZoneId = "zoneId";
    public static final String RealmFieldWheelchairBoarding = "wheelchairBoarding";
    public static final String RealmFieldVehicleType = "vehicleType";
    public static final String RealmFieldVehicleMode = "vehicleMode";
    public static final String RealmFieldLocationType = "locationType";
    public static final String RealmFieldName = "name";
    public static final String RealmFieldDesc = "desc";
    public static final String RealmFieldRoutes = "routes";

    /**
     * After context injection every persisted field gets a default through its setter: empty
     * strings, 0.0 coordinates, -999 for vehicleType and the raw values of the $UNKNOWN constants
     * for the enum-backed strings; stopTimes is a plain list assigned directly.
     */
    public Stop() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$id("");
        this.realmSet$gtfsId("");
        this.realmSet$latitude(0.0);
        this.realmSet$longitude(0.0);
        this.realmSet$code("");
        this.realmSet$zoneId("");
        this.realmSet$wheelchairBoarding(WheelchairBoarding.$UNKNOWN.rawValue());
        this.realmSet$vehicleType(-999);
        this.realmSet$vehicleMode(Mode.$UNKNOWN.rawValue());
        this.realmSet$locationType("");
        this.realmSet$name("");
        this.realmSet$desc("");
        this.realmSet$routes(new RealmList<Route>());
        this.stopTimes = new ArrayList<>();
    }

    @JsonProperty("id")
    public String id;

    /**
     * Primary key, so Realm holds at most one stored Stop per gtfsId.
     */
    @PrimaryKey
    @JsonProperty("gtfsId")
    public String gtfsId;

    /**
     * Returns the text before the first colon of gtfsId, e.g. "abc:123" gives "abc"; a null id or
     * one of two characters or fewer gives null, and an id without a colon comes back whole.
     */
    public String getFeedId() {
        if (this.realmGet$gtfsId() != null && this.realmGet$gtfsId().length() > 2) {
            String[] values = this.realmGet$gtfsId().split(":");
            return values[0];
        }
        return null;
    }

    @JsonProperty("lat")
    public double latitude;

    @JsonProperty("lon")
    public double longitude;

    @JsonProperty("code")
    public String code;

    @JsonProperty("zoneId")
    public String zoneId;

    /**
     * Stored as the raw string and read as an enum through getWheelchairBoarding; Jackson writes
     * it through the setter below.
     */
    @JsonIgnore
    public String wheelchairBoarding;
    @JsonProperty("wheelchairBoarding")
    public void setWheelchairBoarding(String value) {
        this.realmSet$wheelchairBoarding(value);
    }

    /**
     * Defaults to -999 and keeps that value when the reply has no vehicleType key.
     */
    @JsonProperty("vehicleType")
    public int vehicleType;

    /**
     * Private, unlike the other fields, so callers read it as a Mode through getVehicleMode, which
     * passes the raw string to Mode.safeValueOf.
     */
    private String vehicleMode;
    public Mode getVehicleMode() {
        return Mode.safeValueOf(this.realmGet$vehicleMode());
    }
    @JsonProperty("vehicleMode")
    public void setVehicleMode(String value) {
        this.realmSet$vehicleMode(value);
    }

    @JsonProperty("locationType")
    public String locationType;

    @JsonProperty("name")
    public String name;

    @JsonProperty("desc")
    public String desc;

    /**
     * Jackson calls setRoutes instead, which clears the constructor's list and copies the new
     * routes in, so value must be non-null.
     */
    @JsonIgnore
    public RealmList<Route> routes;
    @JsonProperty("routes")
    public void setRoutes(ArrayList<Route> value) {
        this.realmGet$routes().clear();
        this.realmGet$routes().addAll(value);
    }
    public WheelchairBoarding getWheelchairBoarding() {
        return WheelchairBoarding.safeValueOf(this.realmGet$wheelchairBoarding());
    }

    /**
     * Joins route short names with commas in list order, e.g. routes "4" and "15" give "4,15";
     * with no routes it returns "--".
     */
    public String getRoutesString() {
        // Get all the routes of the stop
        // Generate a string showing which lines run on this stop
        StringBuilder builder = new StringBuilder();
        if (this.realmGet$routes().size() > 0) {
            int count = 0;

            for (Route route: this.realmGet$routes()) {
                // count only tells whether a name was already written, so a comma goes between
                // names and never before the first.
                if (count > 0) {
                    builder.append(",");
                }
                count += 1;
                builder.append(route.realmGet$shortName());
            }
        } else {
            builder.append("--");
        }

        return builder.toString();
    }

    /**
     * Each incoming StopTime gets its stop set back to this Stop before being added, so a time can
     * reach its stop; the list is cleared first, so a repeated call replaces it.
     */
    @JsonProperty("stoptimes")
    public void setStopTimes(ArrayList<StopTime> values) {
        this.stopTimes.clear();
        for (StopTime value: values) {
            value.stop = this;
            this.stopTimes.add(value);
        }
    }

    /**
     * Held only in this object: it has no realmGet$ or realmSet$ pair and is not written to a
     * parcel.
     */
    public ArrayList<StopTime> stopTimes;


    /**
     * No file descriptors are written, so no content flags apply.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the read order in Stop(Parcel) exactly, since a parcel carries no
     * field names; routes and stopTimes are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.realmGet$id());
        dest.writeString(this.realmGet$gtfsId());
        dest.writeDouble(this.realmGet$latitude());
        dest.writeDouble(this.realmGet$longitude());
        dest.writeString(this.realmGet$code());
        dest.writeString(this.realmGet$zoneId());
        dest.writeString(this.realmGet$wheelchairBoarding());
        dest.writeInt(this.realmGet$vehicleType());
        dest.writeString(this.realmGet$vehicleMode());
        dest.writeString(this.realmGet$locationType());
        dest.writeString(this.realmGet$name());
        dest.writeString(this.realmGet$desc());
    }

    /**
     * Applies the same defaults as the public constructor so routes and stopTimes start as empty
     * lists, then overwrites each scalar from the parcel in writeToParcel order.
     */
    protected Stop(Parcel in) {
        super();
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$id("");
        this.realmSet$gtfsId("");
        this.realmSet$latitude(0.0);
        this.realmSet$longitude(0.0);
        this.realmSet$code("");
        this.realmSet$zoneId("");
        this.realmSet$wheelchairBoarding(WheelchairBoarding.$UNKNOWN.rawValue());
        this.realmSet$vehicleType(-999);
        this.realmSet$vehicleMode(Mode.$UNKNOWN.rawValue());
        this.realmSet$locationType("");
        this.realmSet$name("");
        this.realmSet$desc("");
        this.realmSet$routes(new RealmList<Route>());
        this.stopTimes = new ArrayList<>();

        this.realmSet$id(in.readString());
        this.realmSet$gtfsId(in.readString());
        this.realmSet$latitude(in.readDouble());
        this.realmSet$longitude(in.readDouble());
        this.realmSet$code(in.readString());
        this.realmSet$zoneId(in.readString());
        this.realmSet$wheelchairBoarding(in.readString());
        this.realmSet$vehicleType(in.readInt());
        this.realmSet$vehicleMode(in.readString());
        this.realmSet$locationType(in.readString());
        this.realmSet$name(in.readString());
        this.realmSet$desc(in.readString());
    }

    /**
     * Android needs this public static CREATOR to rebuild a Stop from a parcel and to size arrays
     * of them.
     */
    public static final Creator<Stop> CREATOR = new Creator<Stop>() {
        @Override
        public Stop createFromParcel(Parcel in) {
            return new Stop(in);
        }

        @Override
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };

    /**
     * Each accessor only reads or writes its own field; together they satisfy the Realm proxy
     * interface.
     */
    @Override
    public String realmGet$code() {
        return code;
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
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public String realmGet$locationType() {
        return locationType;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public RealmList<Route> realmGet$routes() {
        return routes;
    }

    @Override
    public String realmGet$vehicleMode() {
        return vehicleMode;
    }

    @Override
    public int realmGet$vehicleType() {
        return vehicleType;
    }

    @Override
    public String realmGet$wheelchairBoarding() {
        return wheelchairBoarding;
    }

    @Override
    public String realmGet$zoneId() {
        return zoneId;
    }

    @Override
    public void realmSet$code(String code) {
        this.code = code;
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
    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$locationType(String locationType) {
        this.locationType = locationType;
    }

    @Override
    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$routes(RealmList<Route> routes) {
        this.routes = routes;
    }

    @Override
    public void realmSet$vehicleMode(String vehicleMode) {
        this.vehicleMode = vehicleMode;
    }

    @Override
    public void realmSet$vehicleType(int vehicleType) {
        this.vehicleType = vehicleType;
    }

    @Override
    public void realmSet$wheelchairBoarding(String wheelchairBoarding) {
        this.wheelchairBoarding = wheelchairBoarding;
    }

    @Override
    public void realmSet$zoneId(String zoneId) {
        this.zoneId = zoneId;
    }
}
