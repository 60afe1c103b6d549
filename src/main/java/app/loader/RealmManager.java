package app.loader;

import android.content.Context;

import app.model.SettingsEntry;

import bb.l_2;

import com.fenvozo.orariGTT.Model.MATO.types.Route;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.Rivendita;
import com.fenvozo.orariGTT.Model.TransitAlarm;

import io.realm.DynamicRealm;
import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.k1_2;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * init must run before any static method, because the configuration field is only set in the
 * constructor.
 */
public final class RealmManager {
    private static RealmManager instance;
    private static RealmConfiguration realm;

    /**
     * The built configuration is kept in the static field for every later call. The default
     * settings record is ensured once, right after setup.
     */
    private RealmManager(Context context){
        Realm.init(context);
        Realm.x0(realm =
                new RealmConfiguration.Builder()
                        .g("mrdb.db")
                        .a(true)
                        .b(true)
                        .h(1)
                        .d()
                        .f((dynamicRealm, oldVersion, newVersion) -> onMigration(dynamicRealm, oldVersion, newVersion))
                        .c());
        Realm.k0(realm).h0(r -> ensureDefaultRecord(r));
    }

    /**
     * Only the first call builds the instance. Later calls, and their contexts, are ignored.
     */
    public static void init(Context context) {
        if (null == instance) {
            instance = new RealmManager(context);
        }
    }

    private static void onMigration(final DynamicRealm realm, final long oldVersion, final long newVersion) {

    }

    public static void saveObject(k1_2 obj) {
        Realm.k0(realm).h0(r -> insertObject(obj, r));
    }

    public static void replaceList(List list, Boolean clean) {
        Realm.k0(realm).h0(r -> replaceInRealm(list, clean, r));
    }

    public static void executeTransaction(l_2 oneArgFunction) {
        Realm.k0(realm).h0(oneArgFunction::i);
    }

    /**
     * An AtomicReference carries the value out because a lambda cannot assign a local. The result
     * is null when nothing was set.
     */
    public static Object queryWithTransaction(l_2 oneArgFunction) {
        AtomicReference result = new AtomicReference<>();
        Realm.k0(realm).h0(r -> runQuery(result, oneArgFunction, r));
        return result.get();
    }

    // stores a default settings record when none exists yet
    private static void ensureDefaultRecord(Realm realm) {
        if (realm.B0(SettingsEntry.class).n() == null) {
            realm.M(new SettingsEntry());
        }
    }

    /**
     * Returns null when no alarm has this id.
     */
    public static TransitAlarm getAlarmById(Integer id) {
        AtomicReference result = new AtomicReference<>();
        Realm.k0(realm).h0(r -> findAlarmById(id, result, r));
        return (TransitAlarm) result.get();
    }

    public static List getAllAlarms() {
        AtomicReference result = new AtomicReference<>();
        Realm.k0(realm).h0(r -> findAllAlarms(result, r));
        return (List) result.get();
    }

    public static List getAllRivendite() {
        AtomicReference result = new AtomicReference<>();
        Realm.k0(realm).h0(r -> findAllRivendite(result, r));
        return (List) result.get();
    }

    public static List getAllRoutes() {
        AtomicReference result = new AtomicReference<>();
        Realm.k0(realm).h0(r -> findAllRoutes(result, r));
        return (List) result.get();
    }

    public static List getAllStops() {
        AtomicReference result = new AtomicReference<>();
        Realm.k0(realm).h0(r -> findAllStops(result, r));
        return (List) result.get();
    }

    public static Stop getGttStop(String id) {
        return getStopByGtfsId("gtt", id);
    }

    /**
     * Only indices 0 and 1 of each array are used. Arrays shorter than two throw.
     */
    public static List getRivenditeInBounds(double[] lats, double[] lons) {
        AtomicReference result = new AtomicReference<>();
        Realm.k0(realm).h0(r -> findRivenditeInBounds(result, lats, lons, r));
        return (List) result.get();
    }
    
    public static List getStopsInBounds(double[] lats, double[] lons) {
        AtomicReference result = new AtomicReference<>();
        Realm.k0(realm).h0(r -> findStopsInBounds(result, lats, lons, r));
        return (List) result.get();
    }

    public static Stop getStopByGtfsId(String namespace, String id) {
        AtomicReference result = new AtomicReference<>();
        Realm.k0(realm).h0(r -> findStopByGtfsId(namespace, id, result, r));
        return (Stop) result.get();
    }

    private static void insertObject(k1_2 newElement, Realm realm) {
        realm.M(newElement);
    }

    // optionally empties the table of the list's class, then stores every element
    private static void replaceInRealm(List list, Boolean clean, Realm realm) {
        // The table of the first element's class is emptied only when clean is true and the list
        // is non-empty. The list must hold that single class. clean must be non-null for non-empty
        // lists, since it is unboxed.
        if ( (list != null) && (list.size() > 0) && (clean)) {
            realm.b0(((k1_2) list.get(0)).getClass());
        }
        if(list != null) {
            for (k1_2 object : (List<k1_2>) list) {
                // Realm's CHECK_SAME_VALUES_BEFORE_SET makes it write only fields whose values
                // differ from the stored ones.
                realm.O(object, ImportFlag.CHECK_SAME_VALUES_BEFORE_SET);
            }
        }
    }

    private static void runQuery(AtomicReference result, l_2 oneArgFunction, Realm realm) {
        result.set(oneArgFunction.i(realm));
    }

    private static void findAlarmById(Integer id, AtomicReference result, Realm realm) {
        final Realm r = realm.k();
        final TransitAlarm alarm = r.B0(TransitAlarm.class).j("id", id).n();
        if (alarm != null) {
            final TransitAlarm realmAlarm = r.E(alarm);
            result.set(realmAlarm);
        }
    }

    private static void findAllAlarms(AtomicReference result, Realm realm) {
        result.set(realm.k().B0(TransitAlarm.class).m());
    }

    private static void findAllRivendite(AtomicReference result, Realm realm) {
        result.set(realm.k().B0(Rivendita.class).m());
    }

    private static void findAllRoutes(AtomicReference result, Realm realm) {
        result.set(realm.k().B0(Route.class).m().e());
    }

    private static void findAllStops(AtomicReference result, Realm realm) {
        result.set(realm.k().B0(Stop.class).m().e());
    }

    private static void findRivenditeInBounds(AtomicReference result, double[] lats, double[] lngs, Realm realm) {
        result.set(realm.k().B0(Rivendita.class).b("lat", lats[0], lats[1]).b("lng", lngs[0], lngs[1]).m());
    }

    private static void findStopsInBounds(AtomicReference result, double[] lats, double[] lons, Realm realm) {
        result.set(realm.k().B0(Stop.class).b("lat", lats[0], lats[1]).b("lon", lons[0], lons[1]).m());
    }

    private static void findStopByGtfsId(String namespace, String id, AtomicReference result, Realm realm) {
        final Realm r = realm.k();
        // The key is namespace and id joined by a colon. For example, "ns" and "42" look up
        // "ns:42".
        final Stop stop = r.B0(Stop.class).k("gtfsId", namespace + ":" + id).n();
            if (stop != null) {
                final Stop realmStop = realm.E(stop);
                result.set(realmStop);
            } else {
                result.set(null);
            }
    }
}
