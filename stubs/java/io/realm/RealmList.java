// Stand-in for Realm's RealmList: in-memory, a plain list that models hold and Gson fills.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
