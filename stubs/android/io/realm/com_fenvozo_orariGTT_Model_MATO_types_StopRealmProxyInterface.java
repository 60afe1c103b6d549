package io.realm;

// Stand-in for the accessor interface that Realm's annotation processor generates for Stop.
public interface com_fenvozo_orariGTT_Model_MATO_types_StopRealmProxyInterface {
    String realmGet$code();
    String realmGet$desc();
    String realmGet$gtfsId();
    String realmGet$id();
    double realmGet$latitude();
    String realmGet$locationType();
    double realmGet$longitude();
    String realmGet$name();
    RealmList<com.fenvozo.orariGTT.Model.MATO.types.Route> realmGet$routes();
    String realmGet$vehicleMode();
    int realmGet$vehicleType();
    String realmGet$wheelchairBoarding();
    String realmGet$zoneId();
    void realmSet$code(String code);
    void realmSet$desc(String desc);
    void realmSet$gtfsId(String gtfsId);
    void realmSet$id(String id);
    void realmSet$latitude(double latitude);
    void realmSet$locationType(String locationType);
    void realmSet$longitude(double longitude);
    void realmSet$name(String name);
    void realmSet$routes(RealmList<com.fenvozo.orariGTT.Model.MATO.types.Route> routes);
    void realmSet$vehicleMode(String vehicleMode);
    void realmSet$vehicleType(int vehicleType);
    void realmSet$wheelchairBoarding(String wheelchairBoarding);
    void realmSet$zoneId(String zoneId);
}
