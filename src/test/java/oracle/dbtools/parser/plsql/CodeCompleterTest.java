/*
 * Tests the completion engine on PL/SQL fragments. A fragment is tokenized, initArray1 seeds its
 * chart, and evaluate closes the chart for a cursor position and sets root. The tests then query
 * the chart and tree for the widest covering span, the symbols valid at the cursor, the starting
 * and ending symbols and keywords of a symbol, and snippets. reduce removes tokens from an
 * evaluated chart, and the result is compared with a fresh parse of the shorter text.
 */
package oracle.dbtools.parser.plsql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.util.Service;

class CodeCompleterTest {
	/**
	 * The parser whose symbol numbers every assertion compares with the completer's chart.
	 */
	static final PlsqlCYK cyk = PlsqlCYK.getInstance();

	@Test
	void mainPrintsStatementTemplates() throws Throwable {
		// The templates quote keywords and show ..stmt.. where statements go; no symbol named
		// mark_sql_stmt may reach the output.
		String out = PlsqlCYKTest.run(() -> CodeCompleter.main(new String[0]));
		assertTrue(out.contains("'IF' boolean_primary 'THEN' ..stmt.. 'END' 'IF' ';' \n"), out);
		assertTrue(out.contains("'BEGIN' ..stmt.. 'END' ';' \n"), out);
		assertFalse(out.contains("mark_sql_stmt"), out);
	}

	@Test
	void reduceReparsesAsAFreshParseOfTheShorterText() {
		String text = "BEGIN a := 1; IF x OR y = 1 OR z THEN c := 3 + 4 + 5; d := f(1, 2, 3, 4); END IF; END;";
		int pos = 11; // the first OR and x are dropped
		CodeCompleter cc = evaluated(text, pos);
		assertTrue(cc.root.contains(cyk.stmt));
		// Drops the two tokens at indices pos-1 and pos, the same pair that subList(pos - 1, pos +
		// 1) clears below, so both charts describe the same shorter text.
		cc.reduce(pos - 1, 2);

		List<LexerToken> shorter = new ArrayList<LexerToken>(LexerToken.parse(text));
		shorter.subList(pos - 1, pos + 1).clear();
		Matrix fresh = cyk.initArray1(shorter);
		// The fresh chart is closed over the full span with an empty skip map and the same cursor
		// pos that evaluated used.
		cyk.closure(fresh, 0, shorter.size() + 1, new TreeMap<Integer, Integer>(), pos);
		assertEquals(fresh.keySet(), cc.matrix.keySet());
		// Cells are compared as sorted lists, so only which symbols a cell holds matters, not
		// their order.
		for (int key : fresh.keySet())
			assertEquals(sorted(fresh.get(key)), sorted(cc.matrix.get(key)));
		assertEquals(cyk.forest(shorter.size(), fresh).toString(), cc.root.toString());
		assertTrue(cc.root.contains(cyk.stmt));
	}

	/** A completer over the chart of text, parsed for a cursor at pos. */
	static CodeCompleter evaluated(String text, int pos) {
		// fragment and matrix must be assigned before evaluate, which works on both; the callers
		// then read root, so this helper returns the completer only after evaluate has run.
		CodeCompleter cc = new CodeCompleter();
		cc.fragment = LexerToken.parse(text);
		cc.matrix = cyk.initArray1(cc.fragment);
		cc.evaluate(pos);
		return cc;
	}

	/**
	 * Boxes a cell into an ascending List so that assertEquals compares contents; two int arrays
	 * passed to assertEquals would be compared by identity.
	 */
	static List<Integer> sorted(int[] cell) {
		return Arrays.stream(cell).sorted().boxed().toList();
	}

	@Test
	void completesTheValueOfAnAssignment() {
		int pos = 4; // the token 1
		CodeCompleter cc = evaluated("BEGIN x := 1; END;", pos);
		// The 8 tokens are BEGIN x : = 1 ; END ;, so index 4 is the 1, and the widest span
		// covering it is the whole block [0,8).
		assertEquals(Service.pair(0, 8), CodeCompleter.maxCover(cc.root, pos));
		// Only symbols that can stand for the assigned value may appear here, such as NULL, a CASE
		// expression or an identifier; a whole statement may not.
		Set<Integer> symbols = cc.validatedSymbolsAtPos(pos, cc.matrix);
		assertTrue(symbols.containsAll(Set.of(cyk.getSymbol("'NULL'"), cyk.getSymbol("case_expr"), cyk.identifier)));
		assertFalse(symbols.contains(cyk.stmt));
		Set<String> keywords = new TreeSet<String>();
		// Each symbol expands to the keywords it can start with. IF only starts statements, so it
		// must not be offered.
		for (int s : symbols)
			keywords.addAll(cc.startingKeywords(s));
		assertTrue(keywords.containsAll(List.of("NULL", "CASE", "NOT", "(")), keywords.toString());
		assertFalse(keywords.contains("IF"), keywords.toString());
		// For the typed text NULL the result is the two keyword symbols 'NULL' and 'NULLS', so the
		// text is matched as a prefix.
		assertEquals(Set.of(cyk.getSymbol("'NULL'"), cyk.getSymbol("'NULLS'")), cc.allKeywordsPlusId("NULL"));
	}

	@Test
	void answersGrammarQueriesOnAPartialParse() throws Throwable {
		// The text ends after THEN, so only partial parses exist. Tokens 7 to 9 are y = 2, the
		// widest span around the = at index 8, and its expected weighted length is 3.
		CodeCompleter cc = evaluated("BEGIN x := 1; IF y = 2 THEN", 7);
		assertEquals(Service.pair(7, 10), CodeCompleter.maxCover(cc.root, 8)); // y = 2
		assertEquals(3, cc.weightedLength(8));
		int ifStmt = cyk.getSymbol("if_stmt"), semicolon = cyk.getSymbol("';'");
		assertTrue(cc.startingSymbols(ifStmt).contains(cyk.getSymbol("'IF'")));
		assertTrue(cc.endingSymbols(ifStmt).contains(semicolon));
		assertFalse(cc.endingSymbols(ifStmt).contains(cyk.getSymbol("'IF'")));
		assertTrue(cc.startingKeywords(cyk.stmt).containsAll(List.of("IF", "BEGIN", "LOOP", "SELECT", "<")));
		assertFalse(cc.startingKeywords(cyk.stmt).contains("THEN"));
		// if_stmt appears for the pair 'IF' … ';' but not for 'LOOP' … ';', matching its first and
		// last symbols.
		assertTrue(cc.rules(cyk.getSymbol("'IF'"), semicolon).contains(ifStmt));
		assertFalse(cc.rules(cyk.getSymbol("'LOOP'"), semicolon).contains(ifStmt));
		// snippets writes to standard output, so its report for IF is captured and must name
		// if_stmt but not loop_stmt.
		String out = PlsqlCYKTest.run(() -> cc.snippets("IF"));
		assertTrue(out.contains("if_stmt\n"), out);
		assertFalse(out.contains("loop_stmt"), out);
	}
}
