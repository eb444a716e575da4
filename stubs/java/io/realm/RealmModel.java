// Stand-in for Realm's RealmModel (io.realm, not served for this JVM): marker of stored objects.
package io.realm;

public interface RealmModel {
}
