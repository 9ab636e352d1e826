// Stand-in for Realm Java 5-6: the objects of one configuration, shared by every Realm instance of
// it in the process and kept in the file of the configuration's name in the app's files folder.
package io.realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RealmStore {
    private static final Map<String, RealmStore> OPEN = new HashMap<>();

    final File file;
    List<RealmObject> objects = new ArrayList<>();

    private RealmStore(File file) {
        this.file = file;
        load();
    }

    static synchronized RealmStore get(File file) {
        RealmStore store = OPEN.get(file.getAbsolutePath());
        if (store == null) {
            store = new RealmStore(file);
            OPEN.put(file.getAbsolutePath(), store);
        }
        return store;
    }

    @SuppressWarnings("unchecked")
    void load() {
        objects = new ArrayList<>();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                objects = (List<RealmObject>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Unreadable realm file " + file, e);
            }
        }
        for (RealmObject object : objects) {
            object.store = this;
        }
    }

    void save() throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // The stub writes the whole object list with Java serialization on each save, unlike
            // Realm's own file format, so it cannot read files that Realm itself wrote.
            out.writeObject(new ArrayList<>(objects));
        }
    }
}
