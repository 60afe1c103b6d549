package com.fenvozo.orariGTT.Model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;

public class Rivendita implements RealmModel {
    // Segnate con "@JsonProperty" le variabili che utilizzano il JSON e quindi se modificate in Java vanno modificate in tutti i punti che utilizzano JSON.
    public static final String RealmFieldId = "id";
    public static final String RealmFieldLat = "lat";
    public static final String RealmFieldLng = "lng";
    public static final String RealmFieldDescrizione = "descrizione";

    // Attributes
    @PrimaryKey
    @JsonProperty("id")
    public int id;
    @JsonProperty("lat")
    public double lat;
    @JsonProperty("lng")
    public double lng;
    @JsonProperty("descrizione")
    public String descrizione = "";

    /**
     * Exactly 0 on either axis counts as missing and yields null instead of a position. JsonIgnore
     * keeps this getter out of the JSON mapping.
     */
    @JsonIgnore
    public LatLng getPosition() {
        if (this.lat != 0 && this.lng != 0)
            return new LatLng(this.lat, this.lng);
        return null;
    }
}
