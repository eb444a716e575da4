// Stand-in for Realm's @PrimaryKey (io.realm, not served for this JVM): marks the field that
// Realm.a(model) (insertOrUpdate) uses as the key.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
