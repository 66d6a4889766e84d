/*
 * A final key and a final value, built only through onePair. BgmdShrekDao uses it to hold a rule's
 * left and right MDX.
 */
package kd.epm.eb.common;

public class Pair<K, V> {

    private final K key;

    private final V value;

    private Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Pair<K, V> onePair(K key, V value) {
        return new Pair<>(key, value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
