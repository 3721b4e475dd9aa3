/*
 * Tests the CYK parser end to end: grammar builds rules from "head -> rhs" strings, parse lexes a
 * text, seeds one chart cell per token and runs the closure, and recognizes checks one cell for a
 * symbol. Between them the tests cover key order, the Chomsky split, recognition, tree building
 * and frozen ranges.
 */
package oracle.dbtools.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import oracle.dbtools.util.Service;

class CYKTest {

	static Set<RuleTuple> grammar(String... rules) {
		Set<RuleTuple> ret = new TreeSet<RuleTuple>();
		for (String rule : rules) {
			// Limit -1 keeps the empty text after "A -> ", so that rule gets an empty right side.
			String[] parts = rule.split(" -> ", -1);
			ret.add(new RuleTuple(parts[0], parts[1].isEmpty() ? new String[0] : parts[1].split(" ")));
		}
		return ret;
	}

	static final Set<RuleTuple> ARITHMETIC = grammar("E -> E '+' T", "E -> T", "T -> T '*' F", "T -> F",
			"F -> '(' E ')'", "F -> identifier");

	static Matrix parse(CYK cyk, String text, Map<Integer, Integer> skipRanges) {
		List<LexerToken> src = LexerToken.parse(text);
		Matrix matrix = cyk.initArray(src);
		// Every token gets a cell, even one that holds no symbol.
		assertEquals(src.size(), matrix.size());
		// to is one past the token count, so the closure's last row, y = src.size(), covers the
		// cells ending at the final token.
		cyk.closure(matrix, 0, src.size() + 1, skipRanges, -1);
		return matrix;
	}

	static boolean recognizes(CYK cyk, Matrix matrix, int x, int y, String symbol) {
		// symbol must name a grammar symbol, since its index is unboxed.
		return CYK.containsSymbol(matrix.get(Service.pair(x, y)), cyk.symbolIndexes.get(symbol));
	}

	@Test
	void pairOrdersByYThenX() {
		// Keys sort by end, then start; combine's subMap from pair(x, y) to pair(0, y + 1) depends
		// on this to collect the cells ending at y.
		assertTrue(Service.pair(9, 3) < Service.pair(0, 4));
		assertTrue(Service.pair(2, 4) < Service.pair(3, 4));
		assertEquals(7, Service.X(Service.pair(7, 300)));
		assertEquals(300, Service.Y(Service.pair(7, 300)));
	}

	@Test
	void chomskiFormSplitsFromTheLeftAndClosesUnaryChains() {
		CYK cyk = new CYK(grammar("A -> X Y Z", "X -> 'x'", "Y -> 'y'", "Z -> 'z'", "B -> A", "C -> B", "A -> ",
				"D -> 'd' '+'"));
		int aux = cyk.symbolIndexes.get("X+Y");
		assertTrue(cyk.isAuxiliary(aux));
		assertFalse(cyk.isAuxiliary(cyk.symbolIndexes.get("'+'")));
		assertFalse(cyk.isAuxiliary(cyk.symbolIndexes.get("A")));
		Set<String> rules = new TreeSet<String>();
		for (CYK.ChomskiTuple rule : cyk.rules)
			rules.add(rule.toString());
		assertTrue(rules.containsAll(List.of("X+Y -> X Y", "A -> X+Y Z", "C -> B", "D -> 'd' '+'")));
		// B -> A and C -> B make A's unary closure {A, B, C}, so the pair X+Y Z yields all three
		// heads.
		assertEquals(Set.of(cyk.symbolIndexes.get("A"), cyk.symbolIndexes.get("B"), cyk.symbolIndexes.get("C")),
				cyk.singleRhsRules[cyk.symbolIndexes.get("A")]);
		assertEquals(Set.of(cyk.symbolIndexes.get("A"), cyk.symbolIndexes.get("B"), cyk.symbolIndexes.get("C")),
				cyk.doubleRhsRules.get(Service.pair(aux, cyk.symbolIndexes.get("Z"))));
		// quoted terminals are numbered first
		for (String symbol : cyk.allSymbols)
			if (symbol.startsWith("'") && !cyk.isAuxiliary(cyk.symbolIndexes.get(symbol)))
				assertTrue(cyk.symbolIndexes.get(symbol) < cyk.symbolIndexes.get("A"));
	}

	@Test
	void chartRecognizesSentencesAndRejectsOthers() {
		CYK cyk = new CYK(ARITHMETIC);
		Matrix matrix = parse(cyk, "a + b * ( c + d )", null);
		assertTrue(recognizes(cyk, matrix, 0, 9, "E"));
		assertTrue(recognizes(cyk, matrix, 2, 9, "T"));
		assertFalse(recognizes(cyk, matrix, 0, 3, "T"));
		matrix = parse(cyk, "a + * b", null);
		assertNull(matrix.get(Service.pair(0, 4)));
		// the base reads a token quoted as written: 'x' is no reading of X
		cyk = new CYK(grammar("S -> 'x' identifier"));
		assertTrue(recognizes(cyk, parse(cyk, "x y", null), 0, 2, "S"));
		// 'X' is not a grammar symbol, so X reads only as identifier, and identifier identifier
		// has no head.
		assertNull(parse(cyk, "X y", null).get(Service.pair(0, 2)));
	}

	@Test
	void forestListsTheRightSideOfTheOriginalRule() {
		CYK cyk = new CYK(ARITHMETIC);
		List<LexerToken> src = LexerToken.parse("a + b * c");
		Matrix matrix = parse(cyk, "a + b * c", null);
		ParseNode root = cyk.forest(src.size(), matrix);
		assertTrue(root.contains(cyk.symbolIndexes.get("E")));
		ParseNode[] children = root.children().toArray(new ParseNode[0]);
		assertEquals(3, children.length); // E -> E '+' T, the auxiliary E+'+' replaced by its parts
		assertEquals("a", children[0].content(src));
		// The leaf keeps the unary chain from the wanted E down to identifier.
		assertEquals(Set.of("E", "T", "F", "identifier"), names(cyk, children[0]));
		assertEquals("b * c", children[2].content(src));
		assertEquals(Set.of("T"), names(cyk, children[2]));
		assertEquals(3, children[2].children().size());
		// Pre-order: no child of the root spans [4, 5), so the T node is found first.
		assertEquals(children[2], root.parent(4, 5));

		// no parse: the root holds no symbol, its children are the longest pieces
		src = LexerToken.parse("a * b ) c");
		root = cyk.forest(src.size(), parse(cyk, "a * b ) c", null));
		assertTrue(root.content().isEmpty());
		// No cell spans [0, 4), so the first piece is [0, 3).
		assertEquals(List.of("a * b", ")", "c"), root.children().stream().map(n -> n.content(LexerToken.parse("a * b ) c"))).toList());
	}

	static Set<String> names(CYK cyk, ParseNode node) {
		Set<String> ret = new TreeSet<String>();
		for (int s : node.content())
			ret.add(cyk.allSymbols[s]);
		return ret;
	}

	@Test
	void frozenRangesStopCellsStartingInsideThem() {
		Set<RuleTuple> rules = grammar("S -> 'a' A 'e'", "S -> 'a' 'b' C", "A -> 'b' 'c' 'd'", "C -> 'c' 'd' 'e'");
		CYK cyk = new CYK(rules) {
			@Override
			public int[] atomicSymbols() {
				// symbolIndexes is already filled here, because closeRow asks for the atomic
				// symbols only when it first runs.
				return new int[] { symbolIndexes.get("A") };
			}
		};
		Map<Integer, Integer> skipRanges = new TreeMap<Integer, Integer>();
		Matrix matrix = parse(cyk, "a b c d e", skipRanges);
		// A over [1, 4) is frozen: its last token, 3, maps to its first, 1.
		assertEquals(Map.of(3, 1), skipRanges);
		// In row 5 the start jumps from 3 to 1, so the cells starting at 3 and 2 are never
		// computed.
		assertNull(matrix.get(Service.pair(2, 5))); // C starts inside the frozen A
		assertTrue(recognizes(cyk, matrix, 0, 5, "S"));
		assertTrue(recognizes(cyk, parse(cyk, "a b c d e", null), 2, 5, "C"));

		// a list item between two delimiters is frozen; the list keeps its parse
		cyk = new CYK(grammar("L -> L ',' I", "L -> I", "I -> I '+' identifier", "I -> identifier")) {
			@Override
			public Map<Integer, Integer> delimitedSymbols() {
				return Map.of(symbolIndexes.get("L"), symbolIndexes.get("','"));
			}
		};
		skipRanges.clear();
		matrix = parse(cyk, "a , b + c , d", skipRanges);
		// Only [2, 5) is frozen: one- and two-token cells never freeze, and it is the only longer
		// L with a ',' on both sides.
		assertEquals(Map.of(4, 2), skipRanges);
		assertTrue(recognizes(cyk, matrix, 0, 7, "L"));

		skipRanges = new TreeMap<Integer, Integer>(Map.of(5, 2));
		// Positions 3 to 5 lie inside the range and lead back to its first token, 2.
		assertEquals(2, cyk.next(4, skipRanges));
		assertEquals(2, cyk.next(2, skipRanges));
		assertEquals(6, cyk.next(6, skipRanges));
	}
}
