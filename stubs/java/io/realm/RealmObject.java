// Stand-in for Realm's RealmObject (io.realm, not served for this JVM), with the one member the
// project calls.
package io.realm;

public abstract class RealmObject implements RealmModel {

    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
