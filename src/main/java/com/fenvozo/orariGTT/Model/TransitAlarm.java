/*
 * Stores in Realm an alarm for a transit at a stop on a route, with the times and the repeat
 * interval in milliseconds, and the stop and route each given both as a short code and as a GTFS
 * id. The RealmField constants repeat the field names for use in queries, so renaming a field
 * needs the matching constant changed too.
 */
package com.fenvozo.orariGTT.Model;

import io.realm.RealmObject;

import java.util.UUID;

public class TransitAlarm extends RealmObject {
	public static final String RealmFieldId = "alarmId";
	public static final String RealmFieldAlarmTime = "alarmTimeMillis";
	public static final String RealmFieldFrequency = "frequencyMillis";
	public static final String RealmFieldTransitTime = "transitTimeMillis";
	public static final String RealmFieldStopCode = "stopCode";
	public static final String RealmFieldStopGtfsId = "stopGtfsId";
	public static final String RealmFieldRouteShortName = "routeShortName";
	public static final String RealmFieldRouteGtfsId = "routeGtfsId";

	private int alarmId;
	public long alarmTimeMillis; // todo: verificare se va usato long o int
	public long transitTimeMillis; // todo: verificare se va usato long o int
	public long frequencyMillis; // todo: verificare se va usato long o int
	public String stopCode;
	public String stopGtfsId;
	public String routeShortName;
	public String routeGtfsId;

	public TransitAlarm() {
		// The id keeps the low 32 bits of the upper half of a random UUID, so each new alarm gets
		// a random int id.
		this.alarmId = (int) UUID.randomUUID().getMostSignificantBits();

		this.alarmTimeMillis = 0;
		this.frequencyMillis = 0;
	}

	public int getAlarmId() {
		return alarmId;
	}
	public String getFeedId() {
		if (stopGtfsId != null && stopGtfsId.length() > 2) {
			String[] parts = stopGtfsId.split(":");
			return parts[0];
		}
		return null;
	}
	public String getStopId() {
		if (stopGtfsId != null && stopGtfsId.length() > 2) {
			String[] parts = stopGtfsId.split(":");
			return parts[1];
		}
		return null;
	}
	/**
	 * A frequency of zero, which the constructor sets by default, marks a one-shot alarm.
	 */
	public boolean isRepetitiveAlarm() {
		return frequencyMillis != 0;
	}

}
