// Stand-in for Realm's RealmObject: in-memory, a stored model removes itself from its table.
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm realm = Realm.getDefaultInstance();
        synchronized (realm) {
            realm.table(getClass()).removeIf(stored -> stored == this);
        }
    }
}
