/*
 * Record of a feed and the agencies it lists, filled by Jackson and stored by Realm through its
 * proxy accessors; the constructor sets an empty id and an empty agency list through the setters.
 */
package com.fenvozo.orariGTT.Model.MATO.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.com_fenvozo_orariGTT_Model_MATO_types_FeedRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Feed implements RealmModel, com_fenvozo_orariGTT_Model_MATO_types_FeedRealmProxyInterface {

    /**
     * Realm names the field "id" although the JSON key is "feedId", so queries must use this
     * constant rather than the JSON key.
     */
    public static final String RealmFieldFeedId = "id";
    public static final String RealmFieldAgencies = "agencies";

    public Feed() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$id("");
        this.realmSet$agencies(new RealmList<Agency>());
    }

    @JsonProperty("feedId")
    public String id;

    @JsonProperty("agencies")
    public RealmList<Agency> agencies;

    @Override
    public RealmList<Agency> realmGet$agencies() {
        return agencies;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$agencies(RealmList<Agency> agencies) {
        this.agencies = agencies;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }
}
