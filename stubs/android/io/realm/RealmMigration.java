package io.realm;

/** Stand-in for Realm's migration callback (see Realm); the in-process store never migrates. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
