package io.realm.internal;

/** Stand-in for the interface of Realm's generated proxies (see io.realm.Realm); no stand-in object implements it. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
