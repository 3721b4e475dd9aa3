package oracle.dbtools.parser;

import java.util.TreeMap;

/**
 * The CYK chart: the cell [x, y) is keyed by Service.pair(x, y) and holds Service.pair(split,
 * symbol) for each symbol recognized over it.
 */
public class Matrix extends TreeMap<Integer, int[]> {
	private static final long serialVersionUID = 1L;

	public final CYK cyk;

	public Matrix(CYK cyk) {
		this.cyk = cyk;
	}
}
