package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import oracle.dbtools.util.Service;

/**
 * A text view of the chart: which cells hold symbols, and which the closure skipped and why.
 * While one exists, the closure records its skipped cells in the static fields.
 */
public class Visual {
	/**
	 * skipped[x][y]: the symbol whose frozen range made the closure skip the cell [x, y); -1 if
	 * none.
	 */
	public static int[][] skipped;
	/**
	 * Service.pair(last, first) of each frozen range: the symbol that froze it.
	 */
	public static Map<Integer, Integer> causes;
	private List<LexerToken> src;
	private CYK cyk;

	public Visual(List<LexerToken> src, CYK cyk) {
		this.src = src;
		this.cyk = cyk;
		int n = src.size() + 1;
		skipped = new int[n][n];
		for (int[] row : skipped)
			Arrays.fill(row, -1);
		causes = new HashMap<Integer, Integer>();
	}

	/**
	 * One row a start position, one column an end position: # a cell that holds symbols, a
	 * letter a cell skipped for the cause that the legend names, . an empty cell.
	 */
	public void draw(Matrix matrix) {
		List<Integer> legend = new ArrayList<Integer>(new TreeSet<Integer>(causes.values()));
		for (int i = 0; i < legend.size(); i++)
			System.out.println((char) ('a' + i % 26) + " = " + cyk.allSymbols[legend.get(i)]);
		int n = src.size();
		for (int x = 0; x < n; x++) {
			StringBuilder row = new StringBuilder();
			for (int y = 1; y <= n; y++)
				if (y <= x)
					row.append(' ');
				else if (matrix.get(Service.pair(x, y)) != null)
					row.append('#');
				else if (skipped[x][y] >= 0)
					row.append((char) ('a' + legend.indexOf(skipped[x][y]) % 26));
				else
					row.append('.');
			System.out.println(row + "  " + x + " " + src.get(x).content);
		}
	}
}
