// Stand-in for Realm's RealmConfiguration (io.realm, not served for this JVM). The builder keeps
// the shrunk member names the project calls: b() = deleteRealmIfMigrationNeeded(),
// a(String) = name(String), a() = build(). Its setters change the builder itself.
package io.realm;

public class RealmConfiguration {

    final String name;

    RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder b() {
            // An in-memory store has no schema to migrate.
            return this;
        }

        public Builder a(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration a() {
            return new RealmConfiguration(name);
        }
    }
}
