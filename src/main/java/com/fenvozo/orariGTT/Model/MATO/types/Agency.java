/*
 * Plain record of a transit agency with two uses: Jackson fills its public fields from matching
 * JSON keys, and Realm stores it through the realmGet$ and realmSet$ accessors of its proxy
 * interface. The constructor sends every default through those setters, so a new object starts
 * with empty strings rather than nulls.
 */
package com.fenvozo.orariGTT.Model.MATO.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmModel;
import io.realm.com_fenvozo_orariGTT_Model_MATO_types_AgencyRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Agency implements RealmModel, com_fenvozo_orariGTT_Model_MATO_types_AgencyRealmProxyInterface {

    /**
     * Field names as Realm knows them, for building queries against stored agencies.
     */
    public static final String RealmFieldId = "id";
    public static final String RealmFieldGtfsId = "gtfsId";
    public static final String RealmFieldName = "name";
    public static final String RealmFieldUrl = "url";
    public static final String RealmFieldFareUrl = "fareUrl";
    public static final String RealmFieldPhone = "phone";

    /**
     * A proxy subclass needs its object context injected before any realmSet$ call runs, so that
     * check comes first; plain instances skip it and the setters just assign the fields.
     */
    public Agency() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$id("");
        this.realmSet$gtfsId("");
        this.realmSet$name("");
        this.realmSet$url("");
        this.realmSet$fareUrl("");
        this.realmSet$phone("");
    }

    @JsonProperty("id")
    public String id;

    @JsonProperty("gtfsId")
    public String gtfsId;

    @JsonProperty("name")
    public String name;

    @JsonProperty("url")
    public String url;

    @JsonProperty("fareUrl")
    public String fareUrl;

    @JsonProperty("phone")
    public String phone;

    /**
     * Each accessor only reads or writes its own field here; together they satisfy the Realm proxy
     * interface.
     */
    @Override
    public String realmGet$fareUrl() {
        return fareUrl;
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
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$phone() {
        return phone;
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    @Override
    public void realmSet$fareUrl(String fareUrl) {
        this.fareUrl = fareUrl;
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
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$phone(String phone) {
        this.phone = phone;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }
}
