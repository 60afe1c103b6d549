package io.realm;

/** Stand-in for Realm's untyped Realm, handed to a RealmMigration (see Realm). */
public class DynamicRealm {
}
