/*
 * Carries one search entry between screens: the text shown, an optional stop identifier in
 * feed:stop form, and a time string and a date string, all packed into a Parcel field by field.
 * Text typed by the user drops the identifier, so it no longer points at a stop chosen earlier;
 * text filled in from a suggestion keeps it.
 */
package com.fenvozo.orariGTT.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchItem implements Parcelable {
    private String gtfsId = null;
    private String exitText = "";
    private String time = "";
    private String data = "";

    public enum InputSource {
        USER_INPUT, AUTO_FILL;

        InputSource() {
        }
    }


    public SearchItem() {
    }

    public String getData() {
        return data;
    }

    public String getExitText() {
        return exitText;
    }

    /**
     * Splits the identifier on the colon and returns the part before it, so "feed:42" gives
     * "feed"; a null identifier, or one of two characters or fewer, gives null.
     */
    public String getFeedId() {
        if (gtfsId != null && gtfsId.length() > 2) {
            String[] parts = gtfsId.split(":");

            return parts[0];
        }
        return null;
    }

    public String getGtfsId() {
        return gtfsId;
    }

    public String getTime() {
        return time;
    }

    /**
     * Uses the same split as getFeedId but returns the part after the colon, so "feed:42" gives
     * "42".
     */
    public String getStopId() {
        if (gtfsId != null && gtfsId.length() > 2) {
            String[] parts = gtfsId.split(":");

            return parts[1];
        }
        return null;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setExitText(String exitText, InputSource inputSource) {
        this.exitText = exitText;

        // Only typed text clears the identifier; AUTO_FILL leaves in place any identifier set
        // through setGtfsId.
        if (inputSource == InputSource.USER_INPUT) {
            gtfsId = null;
        }
    }

    public void setGtfsId(String gtfsId) {
        this.gtfsId = gtfsId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "{" +
                " gtfsId: " + gtfsId +
                " exitTextContent: " + exitText +
                " data: " + data +
                " ora: " + time +
                " }";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The four strings are written in the same order that the Parcel constructor reads them;
        // changing one order without the other mixes up the fields.
        dest.writeString(this.gtfsId);

        dest.writeString(this.exitText);

        dest.writeString(this.time);

        dest.writeString(this.data);
    }

    protected SearchItem(Parcel in) {
        this.gtfsId = in.readString();

        this.exitText = in.readString();

        this.time = in.readString();

        this.data = in.readString();
    }

    public static final Parcelable.Creator<SearchItem> CREATOR = new Parcelable.Creator<SearchItem>() {
        @Override
        public SearchItem createFromParcel(Parcel source) {
            return new SearchItem(source);
        }

        @Override
        public SearchItem[] newArray(int size) {
            return new SearchItem[size];
        }
    };
}
