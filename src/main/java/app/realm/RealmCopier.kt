package app.realm

import io.realm.Realm
import io.realm.RealmModel

/**
 * Detached (unmanaged) deep copies of stored objects, to use outside the Realm they came from.
 */
object RealmCopier {

    fun <T : RealmModel> copy(realm: Realm, obj: T): T = realm.copyFromRealm(obj)
}
