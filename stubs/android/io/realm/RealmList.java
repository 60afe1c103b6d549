package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for Realm's to-many link (see Realm): a plain list that the store copies with its owner. */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }

    public RealmList(Collection<? extends E> items) {
        super(items);
    }
}
