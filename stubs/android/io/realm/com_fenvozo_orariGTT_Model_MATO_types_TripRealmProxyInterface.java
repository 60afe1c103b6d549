package io.realm;

// Stand-in for the accessor interface that Realm's annotation processor generates for Trip.
public interface com_fenvozo_orariGTT_Model_MATO_types_TripRealmProxyInterface {
    String realmGet$gtfsId();
    String realmGet$id();
    com.fenvozo.orariGTT.Model.MATO.types.Pattern realmGet$pattern();
    void realmSet$gtfsId(String gtfsId);
    void realmSet$id(String id);
    void realmSet$pattern(com.fenvozo.orariGTT.Model.MATO.types.Pattern pattern);
}
