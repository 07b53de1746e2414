// Stand-in for Realm's RealmResults: in-memory, the objects a query found, as a list.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {
}
