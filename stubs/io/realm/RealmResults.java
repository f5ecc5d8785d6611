// Stand-in for Realm Java (cannot run on a JVM): the objects a query found.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm, List<E> items) {
        super(items);
        this.realm = realm;
    }

    public boolean deleteAllFromRealm() {
        for (E item : this) realm.delete((RealmObject) item);
        boolean any = !isEmpty();
        clear();
        return any;
    }
}
