package io.realm;

/** Stand-in for Realm's base class of stored objects (see Realm). */
public abstract class RealmObject implements RealmModel {

    /** Removes this stored object from its Realm; an object that is not stored throws, as in Realm. */
    public final void deleteFromRealm() {
        if (!Realm.deleteEverywhere(this)) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
    }
}
