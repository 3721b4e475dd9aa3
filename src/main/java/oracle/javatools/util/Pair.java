/*
 * Holds two public, mutable values of any types; toString prints them as (first,second).
 */
package oracle.javatools.util;

/**
 * Two values held together.
 */
public class Pair<F, S> {
	public F first;
	public S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}
}
