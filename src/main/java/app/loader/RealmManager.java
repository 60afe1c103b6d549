/*
 * Keeps one Realm configuration behind static helper methods. init must run before any other call:
 * it initializes Realm, installs the configuration as the default and stores a default
 * SettingsEntry if none exists. Most helpers go through inClosedInstance, which opens an instance,
 * runs the work in a transaction and closes the instance again. Results leave the lambdas through
 * an AtomicReference, because a lambda cannot assign a local variable. List and single-object
 * reads return copies made with copyFromRealm, so callers can use them after the instance is
 * closed.
 */
package app.loader;

import android.content.Context;

import app.model.SettingsEntry;

import kotlin.jvm.functions.Function1;

import com.fenvozo.orariGTT.Model.MATO.types.Route;
import com.fenvozo.orariGTT.Model.MATO.types.Stop;
import com.fenvozo.orariGTT.Model.Rivendita;
import com.fenvozo.orariGTT.Model.TransitAlarm;

import io.realm.DynamicRealm;
import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class RealmManager {
    /**
     * Non-null once init has run; later init calls are skipped because of it.
     */
    private static RealmManager instance;
    /**
     * Shared by every helper; it stays null until the constructor builds it.
     */
    private static RealmConfiguration configuration;

    private RealmManager(Context context){
        Realm.init(context);
        Realm.setDefaultConfiguration(configuration =
                new RealmConfiguration.Builder()
                        .name("mrdb.db")
                        .allowQueriesOnUiThread(true)
                        .allowWritesOnUiThread(true)
                        .schemaVersion(1)
                        .deleteRealmIfMigrationNeeded()
                        .migration((dynamicRealm, oldVersion, newVersion) -> onMigration(dynamicRealm, oldVersion, newVersion))
                        .build());
        // Runs right after the configuration is installed, so every later reader finds at least
        // one SettingsEntry.
        inClosedInstance(r -> ensureDefaultRecord(r));
    }

    /**
     * Only the first call has any effect; contexts passed to later calls are ignored.
     */
    public static void init(Context context) {
        if (null == instance) {
            instance = new RealmManager(context);
        }
    }

    private static void onMigration(final DynamicRealm realm, final long oldVersion, final long newVersion) {

    }

    /**
     * copyToRealm inserts a new object; for a class with a primary key, an existing key makes it
     * throw instead of updating.
     */
    public static void saveObject(RealmModel obj) {
        inClosedInstance(r -> insertObject(obj, r));
    }

    /**
     * clean asks for the whole table of the list's class to be emptied first; see replaceInRealm.
     */
    public static void replaceList(List<? extends RealmModel> list, Boolean clean) {
        inClosedInstance(r -> replaceInRealm(list, clean, r));
    }

    /**
     * Runs the caller's function inside a write transaction; its return value is discarded.
     */
    public static void executeTransaction(Function1<Realm, ?> transaction) {
        inClosedInstance(transaction::invoke);
    }

    /**
     * The query runs inside a write transaction on an instance of the configuration, and its
     * return value is passed out through the AtomicReference.
     */
    public static <T> T queryWithTransaction(Function1<Realm, T> query) {
        AtomicReference<T> result = new AtomicReference<>();
        Realm.getInstance(configuration).executeTransaction(r -> runQuery(result, query, r));
        return result.get();
    }

    // runs the transaction on an instance of the configuration, then closes that instance
    private static void inClosedInstance(Realm.Transaction transaction) {
        final Realm db = Realm.getInstance(configuration);
        try {
            // Realm commits when the lambda returns and cancels the transaction if it throws. The
            // finally block closes the instance in both cases while the exception propagates.
            db.executeTransaction(transaction);
        } finally {
            db.close();
        }
    }

    /**
     * Same as queryWithTransaction.
     */
    public static <T> T query(Function1<Realm, T> query) {
        return queryWithTransaction(query);
    }

    /**
     * Same as queryWithTransaction; the private runQuery overload differs by taking the
     * AtomicReference and Realm as well.
     */
    public static <T> T runQuery(Function1<Realm, T> query) {
        return queryWithTransaction(query);
    }

    // stores a default settings record when none exists yet
    private static void ensureDefaultRecord(Realm realm) {
        if (realm.where(SettingsEntry.class).findFirst() == null) {
            realm.copyToRealm(new SettingsEntry());
        }
    }

    /**
     * Returns a detached copy of the matching alarm, or null when none matches.
     */
    public static TransitAlarm getAlarmById(Integer id) {
        AtomicReference<TransitAlarm> result = new AtomicReference<>();
        inClosedInstance(r -> findAlarmById(id, result, r));
        return result.get();
    }

    public static List<TransitAlarm> getAllAlarms() {
        AtomicReference<List<TransitAlarm>> result = new AtomicReference<>();
        inClosedInstance(r -> findAllAlarms(result, r));
        return result.get();
    }

    public static List<Rivendita> getAllRivendite() {
        AtomicReference<List<Rivendita>> result = new AtomicReference<>();
        inClosedInstance(r -> findAllRivendite(result, r));
        return result.get();
    }

    public static List<Route> getAllRoutes() {
        AtomicReference<List<Route>> result = new AtomicReference<>();
        inClosedInstance(r -> findAllRoutes(result, r));
        return result.get();
    }

    public static List<Stop> getAllStops() {
        AtomicReference<List<Stop>> result = new AtomicReference<>();
        inClosedInstance(r -> findAllStops(result, r));
        return result.get();
    }

    /**
     * Looks the id up in the "gtt" namespace; for example id "123" searches gtfsId "gtt:123".
     */
    public static Stop getGttStop(String id) {
        return getStopByGtfsId("gtt", id);
    }

    /**
     * A detached copy of the stop with this code, or null.
     */
    public static Stop getStopByCode(String code) {
        AtomicReference<Stop> result = new AtomicReference<>();
        inClosedInstance(r -> {
            final Stop stop = r.where(Stop.class).equalTo("code", code).findFirst();
            result.set(stop != null ? r.copyFromRealm(stop) : null);
        });
        return result.get();
    }

    public static List<Rivendita> getRivenditeInBounds(double[] lats, double[] lons) {
        AtomicReference<List<Rivendita>> result = new AtomicReference<>();
        inClosedInstance(r -> findRivenditeInBounds(result, lats, lons, r));
        return result.get();
    }
    
    public static List<Stop> getStopsInBounds(double[] lats, double[] lons) {
        AtomicReference<List<Stop>> result = new AtomicReference<>();
        inClosedInstance(r -> findStopsInBounds(result, lats, lons, r));
        return result.get();
    }

    public static Stop getStopByGtfsId(String namespace, String id) {
        AtomicReference<Stop> result = new AtomicReference<>();
        inClosedInstance(r -> findStopByGtfsId(namespace, id, result, r));
        return result.get();
    }

    private static void insertObject(RealmModel newElement, Realm realm) {
        realm.copyToRealm(newElement);
    }

    // optionally empties the table of the list's class, then stores every element
    private static void replaceInRealm(List<? extends RealmModel> list, Boolean clean, Realm realm) {
        // The table to clear is taken from the class of the first element, so a null or empty list
        // deletes nothing even when clean is true.
        if ( (list != null) && (list.size() > 0) && (clean)) {
            realm.delete(list.get(0).getClass());
        }
        if(list != null) {
            for (RealmModel object : list) {
                // copyToRealmOrUpdate inserts or overwrites by primary key, and
                // CHECK_SAME_VALUES_BEFORE_SET skips writing fields whose values are unchanged.
                realm.copyToRealmOrUpdate(object, ImportFlag.CHECK_SAME_VALUES_BEFORE_SET);
            }
        }
    }

    private static <T> void runQuery(AtomicReference<T> result, Function1<Realm, T> query, Realm realm) {
        result.set(query.invoke(realm));
    }

    private static void findAlarmById(Integer id, AtomicReference<TransitAlarm> result, Realm realm) {
        // The query runs on a frozen snapshot of the transaction's instance; result stays null
        // when no alarm has that id.
        final Realm r = realm.freeze();
        final TransitAlarm alarm = r.where(TransitAlarm.class).equalTo("alarmId", id).findFirst();
        if (alarm != null) {
            result.set(r.copyFromRealm(alarm));
        }
    }

    private static void findAllAlarms(AtomicReference<List<TransitAlarm>> result, Realm realm) {
        // copyFromRealm detaches every row of the result, so the list outlives the closed
        // instance.
        result.set(realm.copyFromRealm(realm.where(TransitAlarm.class).findAll()));
    }

    private static void findAllRivendite(AtomicReference<List<Rivendita>> result, Realm realm) {
        result.set(realm.copyFromRealm(realm.where(Rivendita.class).findAll()));
    }

    private static void findAllRoutes(AtomicReference<List<Route>> result, Realm realm) {
        result.set(realm.copyFromRealm(realm.where(Route.class).findAll()));
    }

    private static void findAllStops(AtomicReference<List<Stop>> result, Realm realm) {
        result.set(realm.copyFromRealm(realm.where(Stop.class).findAll()));
    }

    private static void findRivenditeInBounds(AtomicReference<List<Rivendita>> result, double[] lats, double[] lngs, Realm realm) {
        // Both bounds are inclusive, with the lower value at index 0 and the upper at index 1. For
        // example, lats {45.0, 45.1} keeps latitudes from 45.0 through 45.1. Each array needs at
        // least two elements.
        result.set(realm.copyFromRealm(realm.where(Rivendita.class).between("lat", lats[0], lats[1]).between("lng", lngs[0], lngs[1]).findAll()));
    }

    private static void findStopsInBounds(AtomicReference<List<Stop>> result, double[] lats, double[] lons, Realm realm) {
        result.set(realm.copyFromRealm(realm.where(Stop.class).between("latitude", lats[0], lats[1]).between("longitude", lons[0], lons[1]).findAll()));
    }

    private static void findStopByGtfsId(String namespace, String id, AtomicReference<Stop> result, Realm realm) {
        final Realm r = realm.freeze();
        // Stored ids combine namespace and id with a colon, for example "gtt" and "123" give
        // "gtt:123".
        final Stop stop = r.where(Stop.class).equalTo("gtfsId", namespace + ":" + id).findFirst();
            if (stop != null) {
                result.set(realm.copyFromRealm(stop));
            } else {
                result.set(null);
            }
    }
}
