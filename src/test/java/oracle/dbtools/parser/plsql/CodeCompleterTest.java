package oracle.dbtools.parser.plsql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;

class CodeCompleterTest {
	static final PlsqlCYK cyk = PlsqlCYK.getInstance();

	@Test
	void mainPrintsStatementTemplates() throws Throwable {
		String out = PlsqlCYKTest.run(() -> CodeCompleter.main(new String[0]));
		assertTrue(out.contains("'IF' boolean_primary 'THEN' ..stmt.. 'END' 'IF' ';' \n"), out);
		assertTrue(out.contains("'BEGIN' ..stmt.. 'END' ';' \n"), out);
		assertFalse(out.contains("mark_sql_stmt"), out);
	}

	@Test
	void reduceReparsesAsAFreshParseOfTheShorterText() {
		String text = "BEGIN a := 1; IF x OR y = 1 OR z THEN c := 3 + 4 + 5; d := f(1, 2, 3, 4); END IF; END;";
		int pos = 11; // the first OR and x are dropped
		CodeCompleter cc = new CodeCompleter();
		cc.fragment = LexerToken.parse(text);
		cc.matrix = cyk.initArray1(cc.fragment);
		cc.evaluate(pos);
		assertTrue(cc.root.contains(cyk.stmt));
		cc.reduce(pos - 1, 2);

		List<LexerToken> shorter = new ArrayList<LexerToken>(LexerToken.parse(text));
		shorter.subList(pos - 1, pos + 1).clear();
		Matrix fresh = cyk.initArray1(shorter);
		cyk.closure(fresh, 0, shorter.size() + 1, new TreeMap<Integer, Integer>(), pos);
		assertEquals(fresh.keySet(), cc.matrix.keySet());
		for (int key : fresh.keySet())
			assertEquals(sorted(fresh.get(key)), sorted(cc.matrix.get(key)));
		assertEquals(cyk.forest(shorter.size(), fresh).toString(), cc.root.toString());
		assertTrue(cc.root.contains(cyk.stmt));
	}

	static List<Integer> sorted(int[] cell) {
		return Arrays.stream(cell).sorted().boxed().toList();
	}

	@Test
	void completesFromTheChartAndTheGrammar() {
		CodeCompleter cc = new CodeCompleter();
		cc.fragment = LexerToken.parse("BEGIN x := 1; END;");
		cc.matrix = cyk.initArray1(cc.fragment);
		cc.evaluate(1);
		assertTrue(cc.validatedSymbolsAtPos(1, cc.matrix).contains(cyk.identifier));
		assertTrue(cc.startingKeywords(cyk.stmt).containsAll(List.of("IF", "BEGIN", "LOOP", "SELECT", "<")));
		assertFalse(cc.startingKeywords(cyk.stmt).contains("THEN"));
		assertTrue(cc.rules(cyk.getSymbol("'IF'"), cyk.getSymbol("';'")).contains(cyk.getSymbol("if_stmt")));
		assertTrue(cc.allKeywordsPlusId("SEL").contains(cyk.getSymbol("'SELECT'")));
	}
}
