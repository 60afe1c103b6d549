package io.realm;

// Stand-in for the accessor interface that Realm's annotation processor generates for Pattern.
public interface com_fenvozo_orariGTT_Model_MATO_types_PatternRealmProxyInterface {
    String realmGet$code();
    String realmGet$headsign();
    String realmGet$id();
    String realmGet$name();
    RealmList<com.fenvozo.orariGTT.Model.MATO.types.Stop> realmGet$stops();
    void realmSet$code(String code);
    void realmSet$headsign(String headsign);
    void realmSet$id(String id);
    void realmSet$name(String name);
    void realmSet$stops(RealmList<com.fenvozo.orariGTT.Model.MATO.types.Stop> stops);
}
