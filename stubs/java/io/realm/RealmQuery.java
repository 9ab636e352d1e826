// Stand-in for Realm Java 5-6: a query over the stored objects of one class, matching public
// fields by name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final List<E> matches = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        for (RealmObject object : store.objects) {
            if (object.getClass() == clazz) {
                matches.add(clazz.cast(object));
            }
        }
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        try {
            Field field = null;
            for (E object : new ArrayList<>(matches)) {
                // An unknown field name passes unnoticed here when no object is left to match,
                // while Realm rejects it with IllegalArgumentException.
                if (field == null) {
                    field = object.getClass().getField(fieldName);
                }
                if (!Objects.equals(field.get(object), value)) {
                    matches.remove(object);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName, e);
        }
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(matches);
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }
}
