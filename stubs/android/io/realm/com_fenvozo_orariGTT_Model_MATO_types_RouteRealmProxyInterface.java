package io.realm;

// Stand-in for the accessor interface that Realm's annotation processor generates for Route.
public interface com_fenvozo_orariGTT_Model_MATO_types_RouteRealmProxyInterface {
    String realmGet$color();
    String realmGet$desc();
    String realmGet$gtfsId();
    String realmGet$id();
    String realmGet$longName();
    RealmList<com.fenvozo.orariGTT.Model.MATO.types.Pattern> realmGet$patterns();
    String realmGet$shortName();
    String realmGet$textColor();
    RealmList<com.fenvozo.orariGTT.Model.MATO.types.Trip> realmGet$trips();
    Integer realmGet$type();
    void realmSet$color(String color);
    void realmSet$desc(String desc);
    void realmSet$gtfsId(String gtfsId);
    void realmSet$id(String id);
    void realmSet$longName(String longName);
    void realmSet$patterns(RealmList<com.fenvozo.orariGTT.Model.MATO.types.Pattern> patterns);
    void realmSet$shortName(String shortName);
    void realmSet$textColor(String textColor);
    void realmSet$trips(RealmList<com.fenvozo.orariGTT.Model.MATO.types.Trip> trips);
    void realmSet$type(Integer type);
}
