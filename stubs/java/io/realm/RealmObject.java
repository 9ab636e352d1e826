// Stand-in for Realm Java 5-6: the base of stored model classes. Objects are kept with Java
// serialization; a stored object knows the store that holds it.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {
    transient RealmStore store;

    public void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("This object is not stored in a Realm");
        }
        store.objects.remove(this);
        store = null;
    }
}
