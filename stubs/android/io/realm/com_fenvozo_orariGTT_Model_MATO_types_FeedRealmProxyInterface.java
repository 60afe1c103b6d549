package io.realm;

// Stand-in for the accessor interface that Realm's annotation processor generates for Feed.
public interface com_fenvozo_orariGTT_Model_MATO_types_FeedRealmProxyInterface {
    RealmList<com.fenvozo.orariGTT.Model.MATO.types.Agency> realmGet$agencies();
    String realmGet$id();
    void realmSet$agencies(RealmList<com.fenvozo.orariGTT.Model.MATO.types.Agency> agencies);
    void realmSet$id(String id);
}
