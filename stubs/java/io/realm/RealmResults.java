// Stand-in for Realm's RealmResults (io.realm, not served for this JVM): a list of query results.
// a() = asFlowable(), which emits the results once.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

import io.reactivex.Flowable;

public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> items) {
        super(items);
    }

    public Flowable<RealmResults<E>> a() {
        return Flowable.just(this);
    }
}
