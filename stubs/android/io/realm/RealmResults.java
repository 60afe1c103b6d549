package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the result of a RealmQuery (see Realm): the matching stored objects, in store order. */
public class RealmResults<E> extends ArrayList<E> {
    RealmResults(Collection<? extends E> items) {
        super(items);
    }

    public RealmResults<E> freeze() {
        return this;
    }
}
