package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Realm's dictionary field (see Realm): a map from String keys, copied with its owner. */
public class RealmDictionary<V> extends LinkedHashMap<String, V> {
    public RealmDictionary() {
    }

    public RealmDictionary(Map<String, V> map) {
        super(map);
    }
}
