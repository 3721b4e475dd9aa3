package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.util.Service;

/**
 * CYK parser over a grammar brought into Chomsky form. Every symbol is numbered in the order of
 * its name, so the quoted terminals come before the other symbols.
 */
public class CYK {
	public Map<String, Integer> symbolIndexes = new HashMap<String, Integer>();
	public String[] allSymbols;
	public List<ChomskiTuple> rules = new ArrayList<ChomskiTuple>();
	/**
	 * For a symbol s, every symbol that derives s through unary rules, s itself included.
	 */
	public Set<Integer>[] singleRhsRules;
	/**
	 * For Service.pair(B, C), every symbol that derives through unary rules a head of B C.
	 */
	public Map<Integer, Set<Integer>> doubleRhsRules = new HashMap<Integer, Set<Integer>>();
	private boolean[] auxiliary;
	private int[] atomic;
	private Map<Integer, Integer> delimited;

	/**
	 * A rule of the Chomsky form; rhs1 is -1 for a unary rule.
	 */
	public static class ChomskiTuple {
		public int head;
		public int rhs0;
		public int rhs1;
		private final String[] names;

		ChomskiTuple(int head, int rhs0, int rhs1, String[] names) {
			this.head = head;
			this.rhs0 = rhs0;
			this.rhs1 = rhs1;
			this.names = names;
		}

		@Override
		public String toString() {
			return names[head] + " -> " + names[rhs0] + (rhs1 < 0 ? "" : " " + names[rhs1]);
		}
	}

	/**
	 * Splits each rule longer than two from the left: A -> X Y Z becomes X+Y -> X Y and A -> X+Y
	 * Z. Empty right sides are left out.
	 */
	@SuppressWarnings("unchecked")
	public CYK(Set<RuleTuple> originalRules) {
		Set<List<String>> chomski = new LinkedHashSet<List<String>>();
		Set<String> names = new TreeSet<String>();
		Set<String> auxNames = new TreeSet<String>();
		for (RuleTuple rule : originalRules) {
			if (rule.rhs.length == 0)
				continue;
			names.add(rule.head);
			names.addAll(Arrays.asList(rule.rhs));
			String left = rule.rhs[0];
			if (rule.rhs.length == 1)
				chomski.add(Arrays.asList(rule.head, left));
			for (int i = 1; i < rule.rhs.length; i++) {
				String head = rule.head;
				if (i < rule.rhs.length - 1) {
					head = left + "+" + rule.rhs[i];
					auxNames.add(head);
				}
				chomski.add(Arrays.asList(head, left, rule.rhs[i]));
				left = head;
			}
		}
		names.addAll(auxNames);
		allSymbols = names.toArray(new String[0]);
		auxiliary = new boolean[allSymbols.length];
		for (int i = 0; i < allSymbols.length; i++) {
			symbolIndexes.put(allSymbols[i], i);
			auxiliary[i] = auxNames.contains(allSymbols[i]);
		}
		singleRhsRules = new Set[allSymbols.length];
		List<Integer>[] unaryHeads = new List[allSymbols.length];
		for (int i = 0; i < allSymbols.length; i++) {
			singleRhsRules[i] = new TreeSet<Integer>();
			unaryHeads[i] = new LinkedList<Integer>();
		}
		for (List<String> r : chomski) {
			int head = symbolIndexes.get(r.get(0));
			int rhs0 = symbolIndexes.get(r.get(1));
			int rhs1 = r.size() > 2 ? symbolIndexes.get(r.get(2)) : -1;
			rules.add(new ChomskiTuple(head, rhs0, rhs1, allSymbols));
			if (rhs1 < 0)
				unaryHeads[rhs0].add(head);
		}
		for (int s = 0; s < allSymbols.length; s++) {
			LinkedList<Integer> todo = new LinkedList<Integer>();
			todo.add(s);
			while (!todo.isEmpty()) {
				int a = todo.removeFirst();
				if (singleRhsRules[s].add(a))
					todo.addAll(unaryHeads[a]);
			}
		}
		for (ChomskiTuple r : rules)
			if (r.rhs1 >= 0)
				doubleRhsRules.computeIfAbsent(Service.pair(r.rhs0, r.rhs1), k -> new TreeSet<Integer>())
						.addAll(singleRhsRules[r.head]);
	}

	/**
	 * True for the symbols made by splitting long rules.
	 */
	public boolean isAuxiliary(int symbol) {
		return auxiliary[symbol];
	}

	/**
	 * Symbols whose recognized ranges are frozen wherever found (see closure).
	 */
	public int[] atomicSymbols() {
		return new int[0];
	}

	/**
	 * Maps each list symbol to the symbol that separates its items.
	 */
	public Map<Integer, Integer> delimitedSymbols() {
		return new HashMap<Integer, Integer>();
	}

	/**
	 * A chart with one cell per token, identifiers keeping their identifier reading.
	 */
	public Matrix initArray(List<LexerToken> src) {
		return initArray(src, false);
	}

	/**
	 * A chart with one cell per token, in the grammar's identifiers-only mode.
	 */
	public Matrix initArray1(List<LexerToken> src) {
		return initArray(src, true);
	}

	private Matrix initArray(List<LexerToken> src, boolean identifiersOnly) {
		Matrix ret = new Matrix(this);
		int pos = 0;
		for (LexerToken token : src)
			initArrayElement(ret, pos++, token, identifiersOnly);
		return ret;
	}

	/**
	 * Fills the cell [pos, pos+1) with the symbols deriving the token quoted as written and, for
	 * an identifier token, the symbol identifier.
	 */
	public void initArrayElement(Matrix ret, int pos, LexerToken token, boolean identifiersOnly) {
		Set<Integer> symbols = new TreeSet<Integer>();
		Integer symbol = symbolIndexes.get("'" + token.content + "'");
		if (symbol != null)
			symbols.addAll(singleRhsRules[symbol]);
		Integer identifier = symbolIndexes.get("identifier");
		if (token.type == Token.IDENTIFIER && identifier != null)
			symbols.addAll(singleRhsRules[identifier]);
		int[] cell = new int[symbols.size()];
		int i = 0;
		for (int s : symbols)
			cell[i++] = Service.pair(pos, s);
		ret.put(Service.pair(pos, pos + 1), cell);
	}

	/**
	 * Bottom-up CYK over [from, to). Where skipRanges is given, a cell that receives an atomic
	 * symbol, or a list symbol between two of its delimiters, is frozen: no cell starts inside it
	 * afterwards. skipRanges maps the last token of each frozen range to its first.
	 */
	public void closure(Matrix parts, int from, int to, Map<Integer, Integer> skipRanges, int middle) {
		for (int y = 1; y < to; y++)
			closeRow(parts, from, y, y - 2, to, skipRanges, middle);
	}

	/**
	 * Recomputes, in closure's order, every cell [a, b) with a < x and y <= b < to.
	 */
	public void recalculateRectangle(Matrix parts, Map<Integer, Integer> skipRanges, int to, int x, int y) {
		for (int b = y; b < to; b++)
			closeRow(parts, 0, b, Math.min(x - 1, b - 2), to, skipRanges, -1);
	}

	private void closeRow(Matrix parts, int from, int y, int startX, int to, Map<Integer, Integer> skipRanges,
			int middle) {
		if (atomic == null) {
			atomic = atomicSymbols();
			delimited = delimitedSymbols();
		}
		for (int x = startX; x >= from; x--) {
			Integer nextX;
			if (skipRanges != null && (nextX = skipRanges.get(x)) != null) {
				if (Visual.skipped != null)
					for (int i = x; i > nextX.intValue(); i--)
						Visual.skipped[i][y] = Visual.causes.getOrDefault(Service.pair(x, nextX), -1);
				x = nextX.intValue() + 1;
				continue;
			}
			int[] cell = combine(parts, x, y);
			if (cell == null)
				continue;
			parts.put(Service.pair(x, y), cell);
			if (skipRanges == null || y - 1 == x + 1
					|| middle >= 0 && (x <= middle && middle < y || x <= middle + 3 && middle + 3 < y))
				continue;
			for (int e : cell) {
				int s = Service.Y(e);
				Integer delimiter = delimited.get(s);
				boolean freeze = delimiter != null && x > 0
						&& containsSymbol(parts.get(Service.pair(x - 1, x)), delimiter)
						&& containsSymbol(parts.get(Service.pair(y, y + 1)), delimiter);
				for (int a : atomic)
					freeze |= a == s;
				if (freeze) {
					skipRanges.put(y - 1, x);
					if (Visual.skipped != null)
						Visual.causes.put(Service.pair(y - 1, x), s);
					break;
				}
			}
		}
	}

	/**
	 * The entries of the cell [x, y): pair(mid, A) for each split mid and each A that derives a
	 * symbol of [x, mid) followed by one of [mid, y); null when there is none.
	 */
	private int[] combine(Matrix parts, int x, int y) {
		Set<Integer> ret = new LinkedHashSet<Integer>();
		for (Map.Entry<Integer, int[]> suffixes : parts.subMap(Service.pair(x, y), Service.pair(0, y + 1)).entrySet()) {
			int mid = Service.X(suffixes.getKey());
			int[] prefixes = parts.get(Service.pair(x, mid));
			if (prefixes == null)
				continue;
			Set<Integer> suffixSymbols = symbols(suffixes.getValue());
			for (int prefix : symbols(prefixes))
				for (int suffix : suffixSymbols) {
					Set<Integer> lhs = doubleRhsRules.get(Service.pair(prefix, suffix));
					if (lhs != null)
						for (int a : lhs)
							ret.add(Service.pair(mid, a));
				}
		}
		if (ret.isEmpty())
			return null;
		int[] cell = new int[ret.size()];
		int i = 0;
		for (int e : ret)
			cell[i++] = e;
		return cell;
	}

	/**
	 * The distinct symbols of a cell.
	 */
	private static Set<Integer> symbols(int[] cell) {
		Set<Integer> ret = new LinkedHashSet<Integer>();
		for (int e : cell)
			ret.add(Service.Y(e));
		return ret;
	}

	/**
	 * The parse tree. Where the cell [0, size) holds symbols the root spans the input; otherwise
	 * the root holds no symbol and its children are the longest recognized pieces, left to right.
	 */
	public ParseNode forest(int size, Matrix matrix) {
		int[] top = matrix.get(Service.pair(0, size));
		if (top != null && top.length > 0)
			return node(matrix, 0, size, -1);
		ParseNode root = new ParseNode(0, size, -1, -1, this);
		for (int x = 0; x < size;) {
			int y = size;
			while (y > x + 1 && matrix.get(Service.pair(x, y)) == null)
				y--;
			addChild(root, node(matrix, x, y, -1));
			x = y;
		}
		return root;
	}

	/**
	 * The node over [x, y) recognized as wanted (any symbol, when wanted is negative). Its
	 * content is the unary chain from wanted down to the symbols its children derive.
	 */
	private ParseNode node(Matrix matrix, int x, int y, int wanted) {
		ParseNode ret = new ParseNode(x, y, -1, -1, this);
		int[] cell = matrix.get(Service.pair(x, y));
		if (y == x + 1) {
			for (int e : cell)
				if (wanted < 0 || singleRhsRules[Service.Y(e)].contains(wanted))
					ret.content().add(Service.Y(e));
			return ret;
		}
		int mid = -1, left = -1, right = -1;
		Set<Integer> heads = null;
		search: for (int e : cell) {
			if (wanted >= 0 && Service.Y(e) != wanted)
				continue;
			int m = Service.X(e);
			Set<Integer> suffixSymbols = symbols(matrix.get(Service.pair(m, y)));
			for (int p : symbols(matrix.get(Service.pair(x, m))))
				for (int q : suffixSymbols) {
					Set<Integer> lhs = doubleRhsRules.get(Service.pair(p, q));
					if (lhs == null || wanted >= 0 && !lhs.contains(wanted)
							|| heads != null && lhs.size() <= heads.size())
						continue;
					mid = m;
					left = p;
					right = q;
					heads = lhs;
					if (wanted >= 0)
						break search;
				}
		}
		for (int a : heads)
			if (wanted < 0 || singleRhsRules[a].contains(wanted))
				ret.content().add(a);
		addChild(ret, node(matrix, x, mid, left));
		addChild(ret, node(matrix, mid, y, right));
		return ret;
	}

	/**
	 * A child holding only auxiliary symbols is replaced by its own children.
	 */
	private static void addChild(ParseNode parent, ParseNode child) {
		if (!child.content().isEmpty() && child.isAuxiliary())
			for (ParseNode grandChild : child.children())
				parent.addTopLevel(grandChild);
		else
			parent.addTopLevel(child);
	}

	/**
	 * Prints each stored cell within [from, to) with its symbols by name.
	 */
	public void print(Matrix matrix, int from, int to) {
		for (Map.Entry<Integer, int[]> cell : matrix.entrySet()) {
			int x = Service.X(cell.getKey());
			int y = Service.Y(cell.getKey());
			if (x < from || to < y)
				continue;
			StringBuilder sb = new StringBuilder("[" + x + "," + y + ")");
			for (int s : symbols(cell.getValue()))
				sb.append(" " + allSymbols[s]);
			System.out.println(sb);
		}
	}

	/**
	 * Prints the Chomsky rules that name a symbol containing name.
	 */
	public void printSelectedChomskiRules(String name) {
		for (ChomskiTuple rule : rules)
			if (allSymbols[rule.head].contains(name) || allSymbols[rule.rhs0].contains(name)
					|| rule.rhs1 >= 0 && allSymbols[rule.rhs1].contains(name))
				System.out.println(rule);
	}

	/**
	 * A null cell contains nothing.
	 */
	public static boolean containsSymbol(int[] cell, int symbol) {
		if (cell != null)
			for (int e : cell)
				if (Service.Y(e) == symbol)
					return true;
		return false;
	}

	public static boolean containsEither(int[] cell, int[] symbols) {
		for (int s : symbols)
			if (containsSymbol(cell, s))
				return true;
		return false;
	}

	/**
	 * For the list symbol s recognized over [x, y): the inner item boundary p nearest the start
	 * (first) or the end, or -1 if there is none. At a boundary, s is recognized over [x, p-1) and
	 * over [p, y), and s followed by the token p-1, its delimiter, forms an auxiliary symbol over
	 * [x, p), as a left recursive list rule s -> s delimiter item makes it.
	 */
	public int splitInterval(Matrix parts, int x, int y, int s, boolean first) {
		for (int i = 0; i < y - x - 2; i++) {
			int p = first ? x + 2 + i : y - 1 - i;
			int[] prefix = parts.get(Service.pair(x, p));
			if (prefix == null || !containsSymbol(parts.get(Service.pair(x, p - 1)), s)
					|| !containsSymbol(parts.get(Service.pair(p, y)), s))
				continue;
			for (int delimiter : symbols(parts.get(Service.pair(p - 1, p)))) {
				Set<Integer> heads = doubleRhsRules.get(Service.pair(s, delimiter));
				if (heads != null)
					for (int e : prefix)
						if (auxiliary[Service.Y(e)] && heads.contains(Service.Y(e)))
							return p;
			}
		}
		return -1;
	}

	/**
	 * The start, at or before pos, from which a new frozen range does not start inside an
	 * earlier one.
	 */
	public int next(int pos, Map<Integer, Integer> skipRanges) {
		for (Map.Entry<Integer, Integer> range : skipRanges.entrySet())
			if (range.getValue() < pos && pos <= range.getKey())
				return next(range.getValue(), skipRanges);
		return pos;
	}
}
