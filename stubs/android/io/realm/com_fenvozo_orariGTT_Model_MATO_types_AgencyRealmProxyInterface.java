package io.realm;

// Stand-in for the accessor interface that Realm's annotation processor generates for Agency.
public interface com_fenvozo_orariGTT_Model_MATO_types_AgencyRealmProxyInterface {
    String realmGet$fareUrl();
    String realmGet$gtfsId();
    String realmGet$id();
    String realmGet$name();
    String realmGet$phone();
    String realmGet$url();
    void realmSet$fareUrl(String fareUrl);
    void realmSet$gtfsId(String gtfsId);
    void realmSet$id(String id);
    void realmSet$name(String name);
    void realmSet$phone(String phone);
    void realmSet$url(String url);
}
