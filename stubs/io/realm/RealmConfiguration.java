// Stand-in for Realm Java (cannot run on a JVM): the name of a realm and the classes of its schema.
package io.realm;

import io.realm.annotations.RealmModule;
import java.util.HashSet;
import java.util.Set;

public class RealmConfiguration {
    final String name;
    /** Null when no module was given: every RealmObject class is in the schema. */
    final Set<Class<?>> schema;

    private RealmConfiguration(String name, Set<Class<?>> schema) {
        this.name = name;
        this.schema = schema;
    }

    public static class Builder {
        private String name = "default.realm";
        private Set<Class<?>> schema;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder modules(Object module, Object... more) {
            schema = new HashSet<>();
            addModule(module);
            for (Object m : more) addModule(m);
            return this;
        }

        private void addModule(Object module) {
            RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
            if (annotation == null) throw new IllegalArgumentException(module.getClass() + " is not a RealmModule");
            for (Class<?> c : annotation.classes()) schema.add(c);
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name, schema);
        }
    }
}
