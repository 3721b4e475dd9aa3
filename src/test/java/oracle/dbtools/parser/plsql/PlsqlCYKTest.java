/*
 * Tests the PL/SQL chart parser end to end. Text is tokenized, initArray1 seeds the chart, and
 * closure fills the spans over [0, n+1). The symbol list in cell (0, n) then decides whether the
 * whole text derives a given symbol. The helpers parses, run and packageBody are shared with the
 * other tests of the package. Further tests cover reserved words, keywords under a Turkish locale,
 * messages from the grammar's constructor, and the skip ranges that closure records when it is
 * given a map.
 */
package oracle.dbtools.parser.plsql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.util.Service;

class PlsqlCYKTest {
	static final PlsqlCYK cyk = PlsqlCYK.getInstance();

	static String packageBody() throws Exception {
		// Loads the sample package body as a resource found through this class.
		return Service.readFile(PlsqlCYKTest.class, "ams_campaign_pvt.pkb");
	}

	/**
	 * Parses text the way VolumeTest and LazyNode do; true when the whole text is symbol.
	 */
	static boolean parses(String text, String symbol, Map<Integer, Integer> skipRanges) {
		List<LexerToken> src = LexerToken.parse(text);
		Matrix matrix = cyk.initArray1(src);
		// A non-null map collects the ranges that closure skips, and null is also accepted;
		// callers here pass -1 where the completer passes a cursor position.
		cyk.closure(matrix, 0, src.size() + 1, skipRanges, -1);
		// Cell (0, size) spans every token, so the text parses only if the requested symbol is
		// among that cell's symbols.
		return CYK.containsSymbol(matrix.get(Service.pair(0, src.size())), cyk.getSymbol(symbol));
	}

	/**
	 * What program prints on standard output.
	 */
	static String run(Executable program) throws Throwable {
		// The stream is swapped globally for the duration of the call and restored in finally, so
		// System.out is back even when program throws; toString decodes the bytes with the
		// platform charset.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			program.execute();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	void packageBodyParsesToCompilationUnitAndASyntaxErrorDoesNot() throws Exception {
		String text = packageBody();
		Map<Integer, Integer> skipRanges = new TreeMap<Integer, Integer>();
		assertTrue(parses(text, "compilation_unit", skipRanges));
		// With a map given, the whole body must record at least one skipped range.
		assertFalse(skipRanges.isEmpty());
		assertTrue(parses("CREATE OR REPLACE " + text, "compilation_unit", new TreeMap<Integer, Integer>()));
		// Turning an END LOOP; into a bare END; must make the body fail to parse.
		assertFalse(parses(text.replace("END LOOP;", "END;"), "compilation_unit", new TreeMap<Integer, Integer>()));
		assertTrue(parses("PACKAGE p AUTHID DEFINER AS PROCEDURE a (x NUMBER); FUNCTION b RETURN DATE; END;",
				"compilation_unit", new TreeMap<Integer, Integer>()));
		// A null skip map is accepted as well.
		assertTrue(parses("FUNCTION f RETURN NUMBER IS BEGIN RETURN 1; END f;", "compilation_unit", null));
	}

	@Test
	void mainPrintsTheParseTreeOfTheSample() throws Throwable {
		// The output must list the left-recursive ..stmt.. rule, report a parse time, and show the
		// root span labeled ..stmt.. .
		String out = run(() -> PlsqlCYK.main(new String[0]));
		assertTrue(out.contains("..stmt.. -> ..stmt.. stmt"));
		assertTrue(out.contains("Parse time = "));
		assertTrue(out.contains("[0,83)  ..stmt.."), out);
	}

	@Test
	void everyKindOfStatementParsesToStmt() {
		String[] statements = { "x := a + b * c - d / 2;", "r.f(i) := NVL(y, 0) || 'z';", ":b := 1;",
				"pkg.proc(1, p_flag => TRUE);", "IF a = 1 THEN NULL; ELSIF b THEN x := 1; ELSE x := 2; END IF;",
				"CASE x WHEN 1 THEN NULL; ELSE NULL; END CASE;", "CASE WHEN x > 1 THEN NULL; END CASE;",
				"LOOP EXIT; END LOOP;", "WHILE x < 10 LOOP x := x + 1; END LOOP;",
				"FOR i IN REVERSE 1 .. 10 LOOP EXIT WHEN i = 5; END LOOP;",
				"FOR r IN c(1) LOOP CONTINUE; END LOOP;", "FOR r IN (SELECT a FROM t) LOOP NULL; END LOOP;",
				"RETURN;", "RETURN x;", "RAISE;", "RAISE e_bad;", "OPEN c;", "OPEN rc FOR SELECT a FROM t;",
				"FETCH c INTO a, b;", "FETCH c BULK COLLECT INTO t LIMIT 100;", "CLOSE c;", "COMMIT;",
				"ROLLBACK;", "ROLLBACK TO SAVEPOINT s;", "SAVEPOINT s;", "GOTO l;", "<<l>> NULL;",
				"FORALL i IN 1 .. t.COUNT UPDATE emp SET sal = t(i) WHERE id = i;",
				"EXECUTE IMMEDIATE 'select 1 from dual' INTO n USING IN OUT v;", "PIPE ROW (r);",
				"DECLARE x NUMBER := 1; BEGIN NULL; EXCEPTION WHEN OTHERS THEN RAISE; END;",
				"SELECT COUNT(*), MAX(DISTINCT a) INTO n, m FROM t1 a JOIN t2 b ON a.id = b.id LEFT OUTER JOIN t3 ON 1 = 1"
						+ " WHERE a.x IS NOT NULL AND (b.y LIKE 'a%' OR b.y NOT BETWEEN 1 AND 2) AND EXISTS (SELECT 1 FROM dual)"
						+ " GROUP BY a.z HAVING COUNT(*) > 1 ORDER BY 1 DESC, 2;",
				"SELECT a INTO x FROM t WHERE b IN (SELECT b FROM u UNION ALL SELECT c FROM v MINUS SELECT d FROM w);",
				"INSERT INTO t (a, b) VALUES (1, SYSDATE + INTERVAL '1' DAY);",
				"INSERT INTO t SELECT * FROM u WHERE d > DATE '2020-01-01';",
				"UPDATE t x SET a = -1, (b, c) = (SELECT b, c FROM u) WHERE CURRENT OF cur;",
				"DELETE FROM t WHERE a = :bind AND c%NOTFOUND;",
				"MERGE INTO t USING u ON (t.id = u.id) WHEN MATCHED THEN UPDATE SET t.a = u.a"
						+ " WHEN NOT MATCHED THEN INSERT (id, a) VALUES (u.id, u.a);" };
		// Each statement gets its own empty skip map, and the statement text is the failure
		// message, so a failure names the text that did not parse.
		for (String statement : statements)
			assertTrue(parses(statement, "stmt", new TreeMap<Integer, Integer>()), statement);
		// A missing right-hand side and an IF closed by END LOOP must both fail.
		assertFalse(parses("x := ;", "stmt", null));
		assertFalse(parses("IF a THEN NULL; END LOOP;", "stmt", null));
	}

	@Test
	void reservedWordsLoseTheirIdentifierReadingInInitArray1() {
		List<LexerToken> src = LexerToken.parse("begin count");
		int identifier = cyk.getSymbol("identifier");
		// initArray still gives the reserved word begin an identifier reading and initArray1 drops
		// it, while count keeps both identifier and 'COUNT'.
		assertTrue(CYK.containsSymbol(cyk.initArray(src).get(Service.pair(0, 1)), identifier));
		assertFalse(CYK.containsSymbol(cyk.initArray1(src).get(Service.pair(0, 1)), identifier));
		assertTrue(CYK.containsSymbol(cyk.initArray1(src).get(Service.pair(1, 2)), identifier));
		assertTrue(CYK.containsSymbol(cyk.initArray1(src).get(Service.pair(1, 2)), cyk.getSymbol("'COUNT'")));
		// so "begin" can't be a procedure called begin
		assertFalse(parses("begin;", "stmt", null));
	}

	@Test
	void lowerCaseKeywordsAreFoundUnderATurkishLocale() {
		Locale locale = Locale.getDefault();
		// In the Turkish locale the upper case of i is a dotted capital, so keywords such as if
		// and in would be missed by any lookup that upper-cases with the default locale. The old
		// default is restored in finally for later tests.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertTrue(parses("begin if x in (1) then null; end if; end;", "stmt", null));
			List<LexerToken> src = LexerToken.parse("select a from t where b in (1)");
			// SqlCYK is checked too, with initArray and no skip map; a non-null full-span cell
			// counts as a parse.
			Matrix matrix = SqlCYK.getInstance().initArray(src);
			SqlCYK.getInstance().closure(matrix, 0, src.size() + 1, null, -1);
			assertNotNull(matrix.get(Service.pair(0, src.size())));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	void theGrammarHasEverySymbolThatTheCodeLooksUp() {
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Standard error is captured while a new PlsqlCYK is built, so that its constructor runs
		// again; any message it writes fails the test.
		System.setErr(new PrintStream(buffer));
		try {
			new PlsqlCYK(PlsqlRules.getRules());
		} finally {
			System.setErr(err);
		}
		assertEquals("", buffer.toString());
	}

	@Test
	void freezingKeepsTheParse() throws Exception {
		String text = packageBody();
		List<LexerToken> src = LexerToken.parse(text);
		Matrix frozen = cyk.initArray1(src);
		Map<Integer, Integer> skipRanges = new TreeMap<Integer, Integer>();
		// closure with a map freezes ranges and fills fewer cells than closure with null, yet both
		// forests must print the same content.
		cyk.closure(frozen, 0, src.size() + 1, skipRanges, -1);
		Matrix whole = cyk.initArray1(src);
		cyk.closure(whole, 0, src.size() + 1, null, -1);
		assertTrue(frozen.size() < whole.size());
		ParseNode a = cyk.forest(src.size(), frozen);
		ParseNode b = cyk.forest(src.size(), whole);
		assertEquals(a.content(), b.content());
		// a long parameter list and select list are frozen between their first and last items
		String call = "PROCEDURE p (a NUMBER, b NUMBER, c NUMBER, d NUMBER) IS BEGIN SELECT a, b, c, d INTO w, x, y, z FROM t; END;";
		skipRanges.clear();
		assertTrue(parses(call, "compilation_unit", skipRanges));
		// Keys are the last token of a frozen range and values its first: PROCEDURE p ( a NUMBER ,
		// puts b at 6, and the comma after its NUMBER is 8; in the select list b is 20 and the
		// third comma is 23.
		assertEquals(6, skipRanges.get(8), skipRanges.toString()); // b NUMBER ,
		assertEquals(20, skipRanges.get(23), skipRanges.toString()); // b , c ,
	}
}
