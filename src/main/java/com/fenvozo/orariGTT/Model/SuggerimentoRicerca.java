/*
 * Wraps one entry of the floating search list, which is either a transit stop or a geocoded place,
 * and records which one in its type. Only the field matching the type is set and the other stays
 * null. Both the body text and the Parcel form switch on that type: the type's ordinal is written
 * before the single payload, and the two are read back in that order.
 */
package com.fenvozo.orariGTT.Model;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;

public class SuggerimentoRicerca implements SearchSuggestion {
    public Stop stop; // Attributes
    public Address address;
    private SuggestionType type;

    public SuggerimentoRicerca(Stop fermata) {
        this.stop = fermata;
        this.type = SuggestionType.FERMATA;
    }

    public SuggerimentoRicerca(Address luogo) {
        this.address = luogo;
        this.type = SuggestionType.LUOGO;
    }

    private SuggerimentoRicerca(Parcel in) {
        // The type is written first so the matching payload can be read back
        type = SuggestionType.values()[in.readInt()];
        switch (type) {
            case FERMATA:
                stop = in.readParcelable(Stop.class.getClassLoader());
                break;
            case LUOGO:
                address = in.readParcelable(Address.class.getClassLoader());
                break;
        }
    }

    // Getters
    public SuggestionType getType() {
        return type;
    }

    @Override
    public String getBody() {
        // A stop shows as its code and name joined by a dash. A place shows its feature name,
        // prefixed by the locality when there is one, so locality "Centro" and feature "Piazza"
        // give "Centro - Piazza".
        switch (type) {
            case FERMATA:
                return stop.realmGet$code() + " - " + stop.realmGet$name();
            case LUOGO:
                String body = address.getFeatureName();
                if (address.getLocality() != null)
                    body = address.getLocality() + " - " + body;
                return body;
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal is looked up in values() when the entry is read back, so the order of
        // FERMATA and LUOGO must not change between writing and reading.
        dest.writeInt(type.ordinal());
        switch (type) {
            case FERMATA:
                dest.writeParcelable(stop, 0);
                break;
            case LUOGO:
                dest.writeParcelable(address, 0);
                break;
        }
    }

    public static final Creator<SuggerimentoRicerca> CREATOR = new Creator<SuggerimentoRicerca>() {
        @Override
        public SuggerimentoRicerca createFromParcel(Parcel in) {
            return new SuggerimentoRicerca(in);
        }

        @Override
        public SuggerimentoRicerca[] newArray(int size) {
            return new SuggerimentoRicerca[size];
        }
    };

    public enum SuggestionType {FERMATA, LUOGO}
}
