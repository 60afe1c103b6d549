package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Stand-in for Realm's query (see Realm): conditions on Java field names, run over the stored
 * objects of one class. Conditions join with AND; or() joins the groups on its two sides with OR.
 * An unknown field name throws IllegalArgumentException, as in Realm.
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        Field f = Realm.field(clazz, fieldName);
        groups.get(groups.size() - 1).add(o -> test.test(Realm.get(f, o)));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    /**
     * Any field type is compared through toString() here, whereas Realm rejects a string condition
     * on a non-string field with IllegalArgumentException.
     */
    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v == null ? value == null
                : value != null && (casing == Case.INSENSITIVE ? value.equalsIgnoreCase(v.toString()) : value.equals(v.toString())));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        // A non-numeric field fails with ClassCastException only when the query runs, whereas
        // Realm rejects the mismatched type when the condition is added.
        return add(fieldName, v -> v == null ? value == null : value != null && ((Number) v).longValue() == value);
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return add(fieldName, v -> v == null ? value == null : value != null && ((Number) v).doubleValue() == value);
    }

    /** Inclusive at both ends. */
    public RealmQuery<E> between(String fieldName, double from, double to) {
        return add(fieldName, v -> v != null && ((Number) v).doubleValue() >= from && ((Number) v).doubleValue() <= to);
    }

    public RealmQuery<E> like(String fieldName, String value) {
        return like(fieldName, value, Case.SENSITIVE);
    }

    /** '*' matches any run of characters and '?' one character; the whole value must match. */
    public RealmQuery<E> like(String fieldName, String value, Case casing) {
        StringBuilder regex = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '*') regex.append(".*");
            else if (c == '?') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        Pattern p = Pattern.compile(regex.toString(),
                Pattern.DOTALL | (casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        return add(fieldName, v -> v != null && p.matcher(v.toString()).matches());
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && (casing == Case.INSENSITIVE
                ? v.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : v.toString().contains(value)));
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    private boolean matches(Object o) {
        for (List<Predicate<Object>> group : groups) {
            boolean all = true;
            for (Predicate<Object> test : group) {
                if (!test.test(o)) {
                    all = false;
                    break;
                }
            }
            if (all) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> out = new ArrayList<>();
        for (Object o : realm.table(clazz)) {
            if (matches(o)) out.add((E) o);
        }
        // A fixed snapshot of the matches, unlike Realm, whose results are live and follow later
        // writes to the store.
        return new RealmResults<>(out);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }
}
