package oracle.dbtools.parser;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A grammar rule head -> rhs. Quoted names ('SELECT', ';') are terminals, all others
 * nonterminals; rhs may be empty.
 */
public class RuleTuple implements Comparable<RuleTuple>, Serializable {
	private static final long serialVersionUID = 1L;

	public String head;
	public String[] rhs;

	public RuleTuple(String head, String[] rhs) {
		this.head = head;
		this.rhs = rhs;
	}

	/**
	 * By head, then the right sides symbol by symbol, a shorter prefix first.
	 */
	@Override
	public int compareTo(RuleTuple o) {
		int cmp = head.compareTo(o.head);
		for (int i = 0; cmp == 0 && i < rhs.length && i < o.rhs.length; i++)
			cmp = rhs[i].compareTo(o.rhs[i]);
		return cmp != 0 ? cmp : rhs.length - o.rhs.length;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RuleTuple && compareTo((RuleTuple) o) == 0;
	}

	@Override
	public int hashCode() {
		return head.hashCode() * 31 + Arrays.hashCode(rhs);
	}

	@Override
	public String toString() {
		return head + " -> " + String.join(" ", rhs) + ";";
	}
}
