package app.model;

import io.realm.RealmDictionary;
import io.realm.RealmObject;

/**
 * The single settings row of the local database: named values as strings, such as the epoch-ms
 * stamps of the last stop and reseller table updates.
 */
public class SettingsEntry extends RealmObject {
    private RealmDictionary<String> values = new RealmDictionary<>();

    public SettingsEntry() {
    }

    public RealmDictionary<String> getValues() {
        return values;
    }
}
