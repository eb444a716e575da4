// Stand-in for Realm's RealmQuery (io.realm, not served for this JVM), shrunk names as called:
// a(field, Integer) = equalTo, a(field, String) = contains (the code's fuzzy name search),
// a() = findAll(). Fields are read by name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    private final List<E> items;

    RealmQuery(List<E> items) {
        this.items = new ArrayList<>(items);
    }

    public RealmQuery<E> a(String field, Integer value) {
        for (Iterator<E> it = items.iterator(); it.hasNext(); ) {
            if (!Objects.equals(read(it.next(), field), value)) it.remove();
        }
        return this;
    }

    public RealmQuery<E> a(String field, String value) {
        for (Iterator<E> it = items.iterator(); it.hasNext(); ) {
            Object v = read(it.next(), field);
            if (v == null || !v.toString().contains(value)) it.remove();
        }
        return this;
    }

    public RealmResults<E> a() {
        return new RealmResults<>(items);
    }

    static Object read(Object item, String name) {
        for (Class<?> c = item.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(item);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + item.getClass().getName());
    }
}
