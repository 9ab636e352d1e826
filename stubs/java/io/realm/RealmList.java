// Stand-in for Realm Java 5-6: a list field of a stored object, stored with it.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
