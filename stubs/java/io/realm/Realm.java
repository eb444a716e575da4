// Stand-in for the Realm database (io.realm), which is not served for this JVM: an in-memory store
// per configuration name, with the members the project calls, under the names it calls them
// (c = setDefaultConfiguration, a(model) = insertOrUpdate, t = isClosed). Transactions run at once
// on the calling thread, then their callback; a failed transaction is rolled back.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.realm.annotations.PrimaryKey;

public class Realm implements java.io.Closeable {

    private static final Map<String, Map<Class<?>, Map<Object, RealmModel>>> STORES = new HashMap<>();
    private static boolean initialized;
    private static RealmConfiguration defaultConfiguration;

    private final Map<Class<?>, Map<Object, RealmModel>> tables;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm(Map<Class<?>, Map<Object, RealmModel>> tables) {
        this.tables = tables;
    }

    public static synchronized void init(Context context) {
        initialized = true;
    }

    public static synchronized void c(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        // Real Realm.init already installs a default configuration; this stub also needs c(...) to
        // have been called.
        if (!initialized || defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) and set a default configuration first");
        }
        Map<Class<?>, Map<Object, RealmModel>> tables = STORES.get(defaultConfiguration.name);
        if (tables == null) {
            tables = new HashMap<>();
            STORES.put(defaultConfiguration.name, tables);
        }
        return new Realm(tables);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        Throwable failure = null;
        synchronized (Realm.class) {
            Map<Class<?>, Map<Object, RealmModel>> saved = new HashMap<>();
            for (Map.Entry<Class<?>, Map<Object, RealmModel>> e : tables.entrySet()) {
                saved.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
            }
            try {
                transaction.execute(this);
            } catch (Throwable t) {
                tables.clear();
                tables.putAll(saved);
                failure = t;
            }
        }
        if (failure == null) {
            if (onSuccess != null) onSuccess.onSuccess();
        } else if (onError != null) {
            onError.onError(failure);
        }
    }

    /**
     * Results are a copy taken now, unlike Realm's live results.
     */
    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        List<E> items = new ArrayList<>();
        synchronized (Realm.class) {
            Map<Object, RealmModel> table = tables.get(clazz);
            if (table != null) {
                for (RealmModel m : table.values()) items.add(clazz.cast(m));
            }
        }
        return new RealmQuery<>(items);
    }

    /**
     * Unlike Realm, there is no check for an open transaction, and the given instance itself is
     * stored instead of a copy.
     */
    public void a(RealmModel object) {
        synchronized (Realm.class) {
            Map<Object, RealmModel> table = tables.get(object.getClass());
            if (table == null) {
                table = new LinkedHashMap<>();
                tables.put(object.getClass(), table);
            }
            table.put(keyOf(object), object);
        }
    }

    static synchronized void delete(RealmModel object) {
        for (Map<Class<?>, Map<Object, RealmModel>> tables : STORES.values()) {
            Map<Object, RealmModel> table = tables.get(object.getClass());
            if (table != null && table.get(keyOf(object)) == object) table.remove(keyOf(object));
        }
    }

    private static Object keyOf(RealmModel object) {
        for (Field f : object.getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                f.setAccessible(true);
                try {
                    return f.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return object;
    }

    public boolean t() {
        return closed;
    }

    /**
     * Only sets the flag; the other methods keep working afterwards, where Realm would throw.
     */
    @Override
    public void close() {
        closed = true;
    }
}
