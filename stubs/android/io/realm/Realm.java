/*
 * A static map keyed by configuration path holds a list of stored objects for each model class,
 * and every Realm made for that path shares it. A thread-local map records which paths the current
 * thread is writing, and the write methods check it. Objects go in and out as reflective deep
 * copies, and each access locks that path's map.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm Java (io.realm:realm-android-library), whose native core cannot load on the
 * JVM. Each configuration's file is an in-process store of objects per class; the members the app
 * calls work on those objects: queries (RealmQuery), transactions, copies in and out, deletes and
 * primary keys (@PrimaryKey). Objects read from a Realm are the stored ones ("managed"): changing
 * them inside a transaction changes the store, as with real Realm.
 */
public class Realm {

    private static final Map<String, Map<Class<?>, List<Object>>> files = new HashMap<>();
    private static final ThreadLocal<Map<String, Boolean>> inTransaction = ThreadLocal.withInitial(HashMap::new);
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    final Map<Class<?>, List<Object>> tables;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        synchronized (files) {
            this.tables = files.computeIfAbsent(configuration.getPath(), k -> new LinkedHashMap<>());
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    /**
     * Realm.init in the library also sets a default configuration; this init sets none, so this
     * throws until setDefaultConfiguration has been called.
     */
    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        // Each call makes a new instance with no per-thread cache, reference count or thread
        // check, whereas Realm throws when an instance is used from another thread.
        return new Realm(configuration);
    }

    /** Empties the store of a configuration's file. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // This only empties the store and always returns true, with no check for open instances,
        // whereas Realm throws IllegalStateException while any instance of the file is open.
        synchronized (files) {
            Map<Class<?>, List<Object>> tables = files.get(configuration.getPath());
            if (tables != null) synchronized (tables) { tables.clear(); }
        }
        return true;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /** Runs the transaction as one write: on an exception the store goes back to what it was and the exception is rethrown. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        Map<String, Boolean> open = inTransaction.get();
        if (Boolean.TRUE.equals(open.get(configuration.getPath()))) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.getPath());
        }
        // Rollback restores each class list but not the fields of stored objects, so a field
        // changed on a managed object inside a failed transaction stays changed, unlike in Realm.
        synchronized (tables) {
            Map<Class<?>, List<Object>> before = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) before.put(e.getKey(), new ArrayList<>(e.getValue()));
            open.put(configuration.getPath(), true);
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                tables.clear();
                tables.putAll(before);
                throw e;
            } finally {
                open.remove(configuration.getPath());
            }
        }
    }

    public boolean isInTransaction() {
        return Boolean.TRUE.equals(inTransaction.get().get(configuration.getPath()));
    }

    private void checkInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** A read-only view of this Realm; the stand-in shares the same store. */
    public Realm freeze() {
        // This returns the live Realm itself, so later writes show through, unlike a frozen Realm.
        return this;
    }

    /**
     * This does nothing, so the instance stays usable, whereas Realm throws IllegalStateException
     * on a closed instance.
     */
    public void close() {
    }

    public <E extends RealmModel> E copyToRealm(E object, ImportFlag... flags) {
        checkInTransaction();
        return store(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object, ImportFlag... flags) {
        checkInTransaction();
        if (primaryKeyOf(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return store(object, true, new IdentityHashMap<>());
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkInTransaction();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (RealmModel object : objects) store(object, true, done);
    }

    public void insert(RealmModel object) {
        checkInTransaction();
        store(object, false, new IdentityHashMap<>());
    }

    /** A detached deep copy of a stored object, or the object itself when it is not stored. */
    public <E extends RealmModel> E copyFromRealm(E object) {
        // Any object is copied, stored or not, whereas Realm throws IllegalArgumentException for
        // an unmanaged object.
        return copy(object, new IdentityHashMap<>(), null);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (E object : objects) out.add(copy(object, done, null));
        return out;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        synchronized (tables) {
            tables.remove(clazz);
        }
    }

    public void deleteAll() {
        checkInTransaction();
        synchronized (tables) {
            tables.clear();
        }
    }

    List<Object> table(Class<?> clazz) {
        synchronized (tables) {
            List<Object> rows = tables.get(clazz);
            return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        }
    }

    boolean remove(Object object) {
        synchronized (tables) {
            List<Object> rows = tables.get(object.getClass());
            if (rows == null) return false;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) == object) {
                    rows.remove(i);
                    return true;
                }
            }
            return false;
        }
    }

    static boolean deleteEverywhere(Object object) {
        List<Map<Class<?>, List<Object>>> all;
        synchronized (files) {
            all = new ArrayList<>(files.values());
        }
        for (Map<Class<?>, List<Object>> tables : all) {
            synchronized (tables) {
                List<Object> rows = tables.get(object.getClass());
                if (rows != null && rows.removeIf(o -> o == object)) return true;
            }
        }
        return false;
    }

    // Copies the object (and the RealmModel objects it links to) into the store; with update, a
    // stored object of the same primary key is replaced.
    @SuppressWarnings("unchecked")
    private <E> E store(E object, boolean update, IdentityHashMap<Object, Object> done) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        return copy(object, done, (copy) -> {
            synchronized (tables) {
                List<Object> rows = tables.computeIfAbsent(copy.getClass(), k -> new ArrayList<>());
                Field key = primaryKeyOf(copy.getClass());
                if (key != null) {
                    Object value = get(key, copy);
                    for (int i = 0; i < rows.size(); i++) {
                        if (java.util.Objects.equals(get(key, rows.get(i)), value)) {
                            if (!update) {
                                throw new IllegalArgumentException("Primary key value already exists: " + value);
                            }
                            rows.set(i, copy);
                            return;
                        }
                    }
                }
                rows.add(copy);
            }
        });
    }

    interface Sink {
        void put(Object copy);
    }

    // Deep copy over the fields of the class and its superclasses. RealmModel objects and lists of
    // them are copied too (each once, by identity); other values are shared.
    @SuppressWarnings("unchecked")
    private static <E> E copy(E object, IdentityHashMap<Object, Object> done, Sink sink) {
        if (object == null) return null;
        Object seen = done.get(object);
        if (seen != null) return (E) seen;
        try {
            Object copy = newInstance(object.getClass());
            done.put(object, copy);
            for (Class<?> c = object.getClass(); c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    Object value = f.get(object);
                    if (value instanceof RealmModel) {
                        value = copy(value, done, sink);
                    } else if (value instanceof RealmList) {
                        RealmList<Object> list = new RealmList<>();
                        for (Object item : (RealmList<Object>) value) {
                            list.add(item instanceof RealmModel ? copy(item, done, sink) : item);
                        }
                        value = list;
                    } else if (value instanceof RealmDictionary) {
                        value = new RealmDictionary<>((Map<String, Object>) value);
                    } else if (value instanceof Map) {
                        value = new LinkedHashMap<>((Map<Object, Object>) value);
                    }
                    f.set(copy, value);
                }
            }
            if (sink != null) sink.put(copy);
            return (E) copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + object.getClass(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object newInstance(Class<?> clazz) throws ReflectiveOperationException {
        try {
            Constructor<?> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (NoSuchMethodException e) {
            // Realm itself needs a no-argument constructor; a copy of an object built elsewhere is
            // made without one.
            Constructor<?> c = sun.reflect.ReflectionFactory.getReflectionFactory()
                    .newConstructorForSerialization(clazz, Object.class.getDeclaredConstructor());
            return c.newInstance();
        }
    }

    static Field primaryKeyOf(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
