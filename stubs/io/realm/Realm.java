// Stand-in for Realm Java (cannot run on a JVM): keeps RealmObjects per configuration name, keyed
// by their @PrimaryKey field, for the life of the process (so they outlive a restart of the app
// within one run).
package io.realm;

import android.content.Context;
import io.realm.annotations.PrimaryKey;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, Map<Class<?>, LinkedHashMap<Object, RealmObject>>> STORES = new HashMap<>();
    private static Context context;

    private final RealmConfiguration configuration;
    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> store;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        synchronized (STORES) {
            store = STORES.computeIfAbsent(configuration.name, k -> new HashMap<>());
        }
    }

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * Makes a new instance on every call, where Realm hands back a cached, reference-counted
     * instance per thread and configuration.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (context == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        return new Realm(configuration);
    }

    private void check(Class<?> clazz) {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
        if (configuration.schema != null && !configuration.schema.contains(clazz))
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
    }

    private LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
        return store.computeIfAbsent(clazz, k -> new LinkedHashMap<>());
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        check(clazz);
        return new RealmQuery<>(this, clazz);
    }

    @SuppressWarnings("unchecked")
    <E> List<E> all(Class<E> clazz) {
        synchronized (store) {
            return new ArrayList<>((java.util.Collection<E>) table(clazz).values());
        }
    }

    /**
     * Runs the block with no rollback, so changes made before an exception stay, where Realm
     * cancels the whole transaction.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        check(object.getClass());
        E copy = copyOf(object);
        synchronized (store) {
            Object key = primaryKey(copy);
            table(copy.getClass()).put(key != null ? key : new Object(), copy);
        }
        return copy;
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyToRealmOrUpdate(object));
        return copies;
    }

    void delete(RealmObject object) {
        synchronized (store) {
            table(object.getClass()).values().remove(object);
        }
        object.realm = null;
    }

    public void close() {
        closed = true;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copyOf(E object) {
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    f.set(copy, f.get(object));
                }
            }
            copy.realm = this;
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object primaryKey(RealmObject object) {
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    try {
                        f.setAccessible(true);
                        return f.get(object);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }
}
