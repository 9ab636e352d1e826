// Stand-in for Realm Java 5-6 (only 10.x is served, and it needs Android's native library): a
// Realm instance works on the objects of its configuration (RealmStore). A transaction runs under
// the store's lock and is written to its file when it ends; a failed one is rolled back from the
// file. The callbacks of an async transaction are posted to the calling thread's looper.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;

public class Realm {
    private static Context context;

    private final RealmStore store;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        Realm.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (context == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm(RealmStore.get(new java.io.File(context.getFilesDir(), configuration.name)));
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public boolean isEmpty() {
        return store.objects.isEmpty();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getFields()) {
                if (field.getType() == RealmList.class && field.get(object) == null) {
                    field.set(object, new RealmList<>());
                }
            }
            object.store = store;
            store.objects.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
        Looper looper = Looper.myLooper();
        Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        Throwable failure = null;
        synchronized (store) {
            try {
                transaction.execute(new Realm(store));
                store.save();
            } catch (Throwable e) {
                failure = e;
                store.load();
            }
        }
        if (failure == null) {
            if (onSuccess != null) {
                handler.post(onSuccess::onSuccess);
            }
        } else if (onError != null) {
            Throwable error = failure;
            handler.post(() -> onError.onError(error));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
