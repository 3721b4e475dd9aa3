/*
 * Specialises the CYK chart parser for PL/SQL with a single shared instance built from PlsqlRules.
 * A matrix cell (x, y) holds the symbols recognised for tokens x to y, each packed with a split
 * position. initArrayElement fills the one-token cells from each token's keyword symbol and
 * lexical type, and closure then combines adjacent cells bottom-up through the binary rules. While
 * doing so closure records in skipRanges intervals it judges complete, such as a body or a
 * statement after a semicolon, so later columns try no start positions inside them.
 */
package oracle.dbtools.parser.plsql;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.Visual;
import oracle.dbtools.util.Service;

/**
 * Grammar-specific details for PL/SQL
 */
public class PlsqlCYK extends CYK {
	/**
	 * Stays null if init failed; getInstance then retries and may still return null.
	 */
	public static PlsqlCYK instance;

	public static PlsqlCYK getInstance() {
		if (instance != null)
			return instance;
		// The static initializer already calls init, so this runs only if that attempt left
		// instance null.
		init();// lazy init
		return instance;
	}

	/**
	 * Creates the shared instance from the PL/SQL rules; failures are logged.
	 */
	static void init() {
		try {
			Set<RuleTuple> originalRules = PlsqlRules.getRules();
			instance = new PlsqlCYK(originalRules);
		} catch (Exception e) {
			// Logs the first stack frame as the message; the exception is not rethrown.
			Logger.getLogger(PlsqlCYK.class.getName()).log(Level.WARNING,
					e.getStackTrace()[0].toString(), e);
		}
	}

	// keywords that are not accepted as identifiers in identifiers-only mode,
	// see initArrayElement
	private Set<Integer> keywords = new TreeSet<Integer>();
	/**
	 * Symbol indexes set by the constructor; getSymbol yields -1 for a name the grammar lacks.
	 */
	private int body = -1;
	public int stmt = -1;
	private int fml_part = -1;
	private int plain_subquery = -1;
	private int query_term = -1;
	private int set_operator = -1;
	private int binary_add_op = -1;
	private int procedure_call = -1;
	private int expr = -1;
	private int orSymbol = -1;
	private int andSymbol = -1;
	private int verticalStrokeSymbol = -1;
	private int commaSymbol = -1;
	private int semicolonSymbol = -1;
	private int allSymbol = -1;
	private int beginSymbol = -1;
	private int dotdotAND__reldotdot = -1;
	private int dotdot_basic_decl_item_dotdot = -1;
	private int dotdot_dotprm_specdotdot = -1;
	private int dotdotdotsim_expr_dotiddotdotdot = -1;
	private int dotdotdotcmpon_ascdotdot = -1;
	private int dotdotstmtdotdot = -1;
	private int termdotdotbinary_add_op__termdotdot = -1;
	public int idents = -1;
	public int table_reference_or_subquery = -1;
	public int from_table_reference_or_subquery = -1;
	public int identifier = -1;
	/**
	 * containsKwd counts every symbol whose index is at most this one as a keyword.
	 */
	private final int maxKwdIdx;

	static {
		init();
	}

	static boolean debug = true;

	/**
	 * Parses a test file and prints the timings, memory usage and the resulting
	 * parse tree.
	 * 
	 * @param dummy
	 *            unused
	 * @throws Exception
	 */
	public static void main(String[] dummy) throws Exception {
		long h = Runtime.getRuntime().totalMemory();
		long hf = Runtime.getRuntime().freeMemory();
		System.out.println("mem=" + (h - hf));
		String input = Service.readFile(PlsqlCYK.class, "test.sql");
		PlsqlRules.getRules();
		PlsqlCYK cyk = PlsqlCYK.getInstance();
		// Prints the Chomsky-form rules for ..stmt.. and the symbols listed for it in
		// singleRhsRules before parsing the test input.
		String symbol = "..stmt..";
		cyk.printSelectedChomskiRules(symbol);
		for (int l : cyk.singleRhsRules[cyk.symbolIndexes.get(symbol)]) {
			System.out.println(cyk.allSymbols[l]);
		}
		System.out.println("====================");
		long t1 = System.currentTimeMillis();
		List<LexerToken> src = LexerToken.parse(input);
		long t2 = System.currentTimeMillis();
		System.out.println("Lexer time = " + (t2 - t1));
		h = Runtime.getRuntime().totalMemory();
		hf = Runtime.getRuntime().freeMemory();
		System.out.println("mem=" + (h - hf));
		t1 = System.currentTimeMillis();
		Matrix matrix = cyk.initArray1(src);
		t2 = System.currentTimeMillis();
		System.out.println("Init array time = " + (t2 - t1));
		int size = matrix.size();
		System.out.println("size = " + size);
		Map<Integer, Integer> skipRanges = new HashMap<Integer, Integer>();
		t1 = System.currentTimeMillis();
		// middle -1 disables the middle exemption in closure; the skip ranges it recorded are
		// printed next.
		cyk.closure(matrix, 0, size + 1, skipRanges, -1);
		t2 = System.currentTimeMillis();
		System.out.println("Parse time = " + (t2 - t1));
		System.out.println(skipRanges);
		cyk.print(matrix, 0, size);
		System.out.println("^^^^^^^^^^^^^");
		t1 = System.currentTimeMillis();
		ParseNode root = cyk.forest(size, matrix);
		t2 = System.currentTimeMillis();
		System.out.println("Reduction time = " + (t2 - t1));
		System.gc();
		h = Runtime.getRuntime().totalMemory();
		hf = Runtime.getRuntime().freeMemory();
		System.out.println("mem=" + (h - hf));
		root.printTree();

	}

	/**
	 * A name missing from the grammar becomes -1 with a printed stack trace rather than failing
	 * construction.
	 */
	public PlsqlCYK(Set<RuleTuple> originalRules) {
		super(originalRules);
		body = getSymbol("body");
		stmt = getSymbol("stmt");
		fml_part = getSymbol("fml_part");
		plain_subquery = getSymbol("plain_subquery");
		dotdot_basic_decl_item_dotdot = getSymbol("..basic_decl_item..");
		expr = getSymbol("expr");
		query_term = getSymbol("query_term");
		set_operator = getSymbol("set_operator");
		procedure_call = getSymbol("procedure_call");
		allSymbol = getSymbol("'ALL'");
		beginSymbol = getSymbol("'BEGIN'");
		dotdotAND__reldotdot = getSymbol("..AND__rel..");
		andSymbol = getSymbol("'AND'");
		orSymbol = getSymbol("'OR'");
		commaSymbol = getSymbol("','");
		semicolonSymbol = getSymbol("';'");
		verticalStrokeSymbol = getSymbol("'|'");
		dotdot_dotprm_specdotdot = getSymbol(".._.prm_spec..");
		dotdotdotsim_expr_dotiddotdotdot = getSymbol("...sim_expr_.id...");
		dotdotdotcmpon_ascdotdot = getSymbol("...cmpon_asc..");
		dotdotstmtdotdot = getSymbol("..stmt..");
		binary_add_op = getSymbol("binary_add_op");

		termdotdotbinary_add_op__termdotdot = getSymbol("term..binary_add_op__term..");
		idents = getSymbol("idents");
		table_reference_or_subquery = getSymbol("table_reference_or_subquery");
		from_table_reference_or_subquery = getSymbol("from_table_reference_or_subquery");
		identifier = getSymbol("identifier");

		maxKwdIdx = getSymbol("'|'");
		// Symbols not read as identifiers when initArrayElement runs in identifiers-only mode.
		keywords.add(getSymbol("'IF'"));
		keywords.add(beginSymbol);
		keywords.add(getSymbol("'END'"));
		keywords.add(getSymbol("'ELSE'"));
		keywords.add(getSymbol("'THEN'"));
		keywords.add(getSymbol("'ELSIF'"));
		keywords.add(getSymbol("'CHAR'"));
		keywords.add(getSymbol("'FOR'"));
		keywords.add(getSymbol("'LOOP'"));
		keywords.add(getSymbol("'SELECT'"));
		keywords.add(getSymbol("'FROM'"));
		keywords.add(getSymbol("'WHERE'"));
		keywords.add(getSymbol("'AND'"));
		keywords.add(getSymbol("'NOT'"));
		keywords.add(getSymbol("'OR'"));

		keywords.add(getSymbol("'PROCEDURE'"));
		keywords.add(getSymbol("'IS'"));
		keywords.add(getSymbol("'AS'"));
		keywords.add(getSymbol("'EXCEPTION'"));
		keywords.add(getSymbol("'IN'"));
		keywords.add(getSymbol("'RETURN'"));
		keywords.add(getSymbol("'NULL'"));
		keywords.add(getSymbol("'CURSOR'"));
	}

	/**
	 * A null cell has no keyword; entries are pair-encoded, so Service.Y extracts each symbol.
	 */
	private boolean containsKwd(int[] cellContent) {
		if (cellContent == null)
			return false;
		for (int sb : cellContent)
			if (Service.Y(sb) <= maxKwdIdx)
				return true;
		return false;
	}

	/**
	 * Fills the one-token cell (pos, pos+1): the quoted uppercase token text is looked up as a
	 * symbol and its singleRhsRules entries added, then more by lexical type. Example: an
	 * IDENTIFIER token begin in identifiers-only mode gets only the 'BEGIN' entries, since 'BEGIN'
	 * is in keywords; otherwise it also gets those of identifier.
	 */
	@Override
	public void initArrayElement(Matrix ret, int pos, LexerToken token, boolean identifiersOnly) {
		// Locale.ROOT keeps uppercasing independent of the default locale.
		Integer suspect = symbolIndexes.get("'" + token.content.toUpperCase(Locale.ROOT) + "'");
		// The sorted set drops a symbol that both sources list.
		Set<Integer> dependents = new TreeSet<Integer>();
		if (suspect != null)
			dependents.addAll(singleRhsRules[suspect]);
		if (token.type == Token.IDENTIFIER) {
			if (!identifiersOnly || suspect == null || !keywords.contains(suspect))
				dependents.addAll(singleRhsRules[identifier]);
		} else if (token.type == Token.DQUOTED_STRING) {
			dependents.addAll(singleRhsRules[identifier]);
		} else if (token.type == Token.QUOTED_STRING) {
			// Unlike getSymbol, a missing name here fails with an exception.
			int symbol = symbolIndexes.get("string_literal");
			dependents.addAll(singleRhsRules[symbol]);
		} else if (token.type == Token.DIGITS) {
			int symbol = symbolIndexes.get("digits");
			dependents.addAll(singleRhsRules[symbol]);
		}
		int tmp[] = new int[dependents.size()];
		int i = 0;
		for (int e : dependents) {
			// Packs pos with the symbol, the same form closure stores with a split point.
			tmp[i++] = Service.pair(pos, e);
		}
		ret.put(Service.pair(pos, pos + 1), tmp);
	}

	@Override
	public void closure(Matrix parts, int from, final int to, Map<Integer, Integer> skipRanges, int middle) {
		for (int y = 1; y < to; y++) {
			for (int x = y - 2; x >= from; x--) {
				// we have merged substring (x,y)
				Integer nextX;
				// skip disqualified areas
				if (skipRanges != null && (nextX = skipRanges.get(x)) != null) {
					// ok here we don't even check rhs elements
					if (Visual.skipped != null)
						for (int i = x; i > nextX; i--) {
							// When visualisation is on, each bypassed cell is marked with the
							// symbol that caused the skip.
							Visual.skipped[i][y] = Visual.causes.get(Service.pair(x, nextX));
						}
					// Keys are an interval's last inner position, values its start. Example: body
					// found at (3,9) stores 8 -> 3; in a later column x runs 10, 9, 8, then jumps
					// so the next x is 3, and starts 4 through 8 are never tried.
					x = nextX + 1;// start from next, since -- applied
					continue;
				}

				int start = Service.pair(x, y);
				int end = Service.pair(0, y + 1);
				LinkedList<Integer> tmp = new LinkedList<Integer>();

				// Keys in this range give candidate split points mid; a split contributes only
				// when both (x, mid) and (mid, y) are filled.
				SortedMap<Integer, int[]> range = parts.subMap(start, end);
				for (int key : range.keySet()) {
					int mid = Service.X(key);
					int[] prefixes = parts.get(Service.pair(x, mid));
					if (prefixes == null)
						continue;
					int[] suffixes = parts.get(Service.pair(mid, y));
					if (suffixes == null)
						continue;
					for (int prefix : prefixes) {
						int prefixSymbol = Service.Y(prefix);
						for (int suffix : suffixes) {
							int suffixSymbol = Service.Y(suffix);
							// Each binary rule with this right side adds its left side stored with
							// mid; tmp.contains keeps one entry per split and symbol.
							Set<Integer> lhsSet = doubleRhsRules.get(Service.pair(prefixSymbol, suffixSymbol));
							if (lhsSet != null)
								for (int lhs : lhsSet) {
									int pair = Service.pair(mid, lhs);
									if (!tmp.contains(pair))
										tmp.add(pair);
								}
						}
					}
				}
				if (tmp.size() > 0) {
					// needed to replace the array of the recognized symbols
					int[] tmp1 = new int[tmp.size()];
					int i = 0;
					for (int e : tmp)
						tmp1[i++] = e;
					// Replaces the cell's contents; a cell with no match is left untouched.
					parts.put(Service.pair(x, y), tmp1);
					// once detected as matching range should be skipped
					if (skipRanges != null)
						if (y - 1 == x + 1 || middle >= 0 && (x <= middle && middle < y || x <= middle + 3
								&& middle + 3 < y)) {
							// adjacent pair or interval around the middle: nothing to skip
						} else {
							// Length-2 intervals, and when middle >= 0 intervals containing middle
							// or middle+3, are never skipped.
							for (int ss : tmp1) {
								int s = Service.Y(ss);
								// Bodies, formal parts and plain subqueries always qualify; the
								// others need evidence in neighbouring one-token cells: statements
								// after ';' or BEGIN, declarations after ';' not starting with
								// BEGIN, a query term between set operators, an additive term
								// between operators or '||' pairs, expr or AND-relations between
								// OR or AND, a call starting with no keyword.
								if (s == body || s==fml_part || s==plain_subquery ||
										// eg true start in procedural block
										(s == dotdotstmtdotdot && x > 1
												&& containsEither(parts.get(Service.pair(x - 1, x)), new int[] { semicolonSymbol, beginSymbol  }))
										|| (s == dotdot_basic_decl_item_dotdot && x > 1
												&& containsSymbol(parts.get(Service.pair(x - 1, x)), semicolonSymbol) && !containsSymbol(
												parts.get(Service.pair(x, x + 1)),
												beginSymbol))
										|| (s == query_term && ((x > 1 && (containsSymbol(parts.get(Service.pair(x - 1, x)), set_operator) || containsSymbol(
												parts.get(Service.pair(x - 2, x - 1)), set_operator)
												&& containsSymbol(parts.get(Service.pair(x - 1, x)),
														allSymbol))) && (y < to - 1 && containsSymbol(
												parts.get(Service.pair(y, y + 1)), set_operator))))
										|| (s == termdotdotbinary_add_op__termdotdot
												&& ((x > 1 && (containsSymbol(parts.get(Service.pair(x - 1, x)),
														binary_add_op) || (containsSymbol(
														parts.get(Service.pair(x - 2, x - 1)), verticalStrokeSymbol) && containsSymbol(
														parts.get(Service.pair(x - 1, x)), verticalStrokeSymbol)))) && (y < to - 2 && (containsSymbol(
														parts.get(Service.pair(y, y + 1)), binary_add_op) || (containsSymbol(
														parts.get(Service.pair(y, y + 1)), verticalStrokeSymbol) && (containsSymbol(
														parts.get(Service.pair(y + 1, y + 2)), verticalStrokeSymbol)))))))
										|| (s == expr && x > 0 && containsSymbol(parts.get(Service.pair(x - 1, x)), orSymbol) && containsSymbol(
												parts.get(Service.pair(y, y + 1)), orSymbol))
										|| (s == procedure_call && !containsKwd(parts.get(Service.pair(x, x + 1))))
										|| (s == dotdotAND__reldotdot && x > 0 && containsSymbol(parts.get(Service.pair(x - 1, x)), andSymbol) && containsSymbol(parts.get(Service.pair(y, y+1)), andSymbol)))
									{
										// the whole interval is recognized: skip it from now on
										int X = x;
										// Key y-1 matches the lookup at the top of the loop; break
										// stops after the first qualifying symbol.
										int Y = y - 1;
										skipRanges.put(Y, X);
										if (Visual.skipped != null) {
											if (Visual.causes.get(Service.pair(Y, X)) != null)
												throw new AssertionError("Visual.causes.get(Service.pair(Y,X))!=null");
											Visual.causes.put(Service.pair(Y, X), s);
										}
										break;
									}
								// For such intervals of length six or more, splitInterval runs
								// from x, then from its result, to find two boundaries (-1 meaning
								// none), and only next(iX) to iY-1 is skipped.
								if (y >= x + 6 &&
								(s == dotdot_dotprm_specdotdot && y < to - 1 && containsSymbol(
										parts.get(Service.pair(y, y + 1)), commaSymbol) || s == dotdotdotsim_expr_dotiddotdotdot ||
										s == dotdotdotcmpon_ascdotdot
								)) {
									// heuristic to find the matching pair of
									// boundaries
									int iX = splitInterval(parts, x, y, s, true);
									if (iX != -1) {
										int iY = splitInterval(parts, iX, y, s, false);
										if (iY != -1) {
											if (iY <= iX)
												throw new AssertionError("iY <= iX");
											int X = next(iX, skipRanges);
											int Y = iY - 1;
											skipRanges.put(Y, X);
											if (Visual.skipped != null) {
												Visual.causes.put(Service.pair(Y, X), s);
												if (s == symbolIndexes.get("..basic_decl_item..")) {
												}
											}
											break;
										}
									}
								}
							}
						}
				}
			}
		}
	}

	/**
	 * Unboxing the null lookup for a missing name throws, so the trace is printed and -1 returned.
	 */
	public int getSymbol(String string) {
		try {
			return symbolIndexes.get(string);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

}
