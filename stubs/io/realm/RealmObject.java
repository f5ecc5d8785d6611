// Stand-in for Realm Java (cannot run on a JVM): a stored object knows the realm that holds it.
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    public final void deleteFromRealm() {
        if (realm == null) throw new IllegalStateException("Object is not managed by Realm");
        realm.delete(this);
    }
}
