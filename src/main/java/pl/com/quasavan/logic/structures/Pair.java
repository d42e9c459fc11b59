package pl.com.quasavan.logic.structures;

/**
 * Mutable pair of a key and a value.
 */
public class Pair<K, V> {
	private K key;
	private V val;

	public Pair(K key, V val) {
		this.key = key;
		this.val = val;
	}

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public V getVal() {
		return val;
	}
}
