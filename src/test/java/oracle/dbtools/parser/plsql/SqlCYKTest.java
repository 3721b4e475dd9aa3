/*
 * Tests the SQL grammar: the sample program's printed charts, parsing of DDL and DML statements
 * with initArray and closure, the rule hierarchy printout, turning a grammar page's BNF into
 * rules, and building the serialized grammar in a child JVM. The private correctDots method and
 * the cyk field of SqlRules are reached by reflection. The static flags Visual.skipped and
 * SqlRules.debugNoRecursiveDescend are reset in finally blocks, because later tests in the same
 * JVM would see them.
 */
package oracle.dbtools.parser.plsql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Visual;
import oracle.dbtools.util.Service;

class SqlCYKTest {

	@Test
	void mainPrintsTheChartsOfTheSample() throws Throwable {
		String out;
		try {
			out = PlsqlCYKTest.run(() -> SqlCYK.main(new String[0]));
		} finally {
			Visual.skipped = null; // the closures of the other tests record nothing
		}
		assertTrue(out.contains("query_name -> identifier\n"), out);
		assertTrue(out.contains("Reduction time = "), out);
		// The sample's three statements print as spans that follow one another with no gap.
		for (String statement : List.of("[0,49) ", "[49,68) ", "[68,83) "))
			assertTrue(out.contains(statement), statement);
		assertTrue(out.contains("a = select_list\n#.................."), out); // the Visual chart's legend and first row
	}

	@Test
	void everyKindOfStatementParses() {
		SqlCYK cyk = SqlCYK.getInstance();
		String[] statements = {
				"create table emp (empno number(4) constraint emp_pk primary key, ename varchar2(10) not null,"
						+ " hiredate date, deptno integer references dept (deptno)) tablespace users",
				"create index emp_ix on emp (ename, deptno)",
				"create view v as select ename from emp where deptno = 10",
				"alter table emp add (bonus number(7, 2))", "alter table emp modify (ename varchar2(20))",
				"alter table emp drop column bonus", "alter table emp add constraint emp_uk unique (ename)",
				"alter table emp drop constraint emp_uk",
				"select e.ename, d.dname from emp e join dept d on e.deptno = d.deptno"
						+ " where e.sal > (select avg(sal) from emp) group by d.dname, e.ename having count(*) > 1"
						+ " order by 1 desc",
				"select a from t union all select b from u minus select c from v",
				"insert into emp (empno, ename) values (1, 'X')", "insert into emp select * from emp_old",
				"delete from emp where deptno in (10, 20)", "update emp set sal = sal * 2 where empno = 7",
				"merge into t using s on (t.id = s.id) when matched then update set t.a = s.a"
						+ " when not matched then insert (id, a) values (s.id, s.a)" };
		for (String statement : statements) {
			List<LexerToken> src = LexerToken.parse(statement);
			Matrix matrix = cyk.initArray(src);
			// Only the full-span cell has to exist; unlike PlsqlCYKTest.parses, no particular
			// symbol is required.
			cyk.closure(matrix, 0, src.size() + 1, new TreeMap<Integer, Integer>(), -1);
			assertNotNull(matrix.get(Service.pair(0, src.size())), statement);
		}
		assertTrue(cyk.allSymbols.length > 1010);
	}

	@Test
	void printsTheRuleHierarchyUnderASymbol() throws Throwable {
		// The header is matched exactly as printed, with its spelling; sub-rules appear indented
		// by two spaces under bracketed names.
		String out = PlsqlCYKTest.run(() -> SqlCYK.getInstance().printChomskiRulesHierachy("update"));
		assertTrue(out.contains("-------------Chomsky Rules Hierachy------------\nupdate -> "), out);
		assertTrue(out.contains("\n  update["), out);
	}

	@Test
	void aGrammarPageTurnsIntoRules() throws Exception {
		// With both flags false the page is read as plain tags and words: quotes delimit nothing
		// and -- starts no comment.
		List<LexerToken> parsed = LexerToken.parse("<pre q> <b>SELECT</b> [ <b>DISTINCT</b> | <b>ALL</b> ] expr"
				+ " [ <b>,</b> expr ]... { <b>FROM</b> t } </pre>", false, false);
		// correctDots is private and static, so it is invoked with a null target; its return value
		// is ignored and the same list is parsed next, so any change it makes must happen in the
		// list itself.
		Method correctDots = SqlRules.class.getDeclaredMethod("correctDots", List.class);
		correctDots.setAccessible(true);
		correctDots.invoke(null, parsed);
		// The BNF parser is the private static field cyk of SqlRules, read with a null instance.
		Field field = SqlRules.class.getDeclaredField("cyk");
		field.setAccessible(true);
		CYK bnfParser = (CYK) field.get(null);
		Matrix matrix = bnfParser.initArray1(parsed);
		bnfParser.closure(matrix, 0, parsed.size() + 1, null, -1);
		ParseNode forest = bnfParser.forest(parsed.size(), matrix);
		Set<RuleTuple> rules = new TreeSet<RuleTuple>();
		SqlRules.debugNoRecursiveDescend = true; // no page is fetched for the rules it names
		try {
			SqlRules.bnf(rules, forest, "q", parsed);
		} finally {
			SqlRules.debugNoRecursiveDescend = false;
		}
		Set<String> text = new TreeSet<String>();
		for (RuleTuple rule : rules)
			text.add(rule.toString());
		// Each construct's rule is named q plus its token span. [12,31) is the brackets around
		// DISTINCT | ALL, [13,21) and [22,30) are the two sides of the bar, 16 is the DISTINCT
		// token, and [32,46) runs from the second [ through the three dots.
		assertTrue(text.containsAll(List.of("q[12,31) -> ;", "q[12,31) -> q[13,30);", // optional
				"q[13,30) -> q[13,21);", "q[13,30) -> q[22,30);", // alternatives
				"q[16,17) -> 'DISTINCT';", "q[31,32) -> expr;", "q[46,57) -> q[47,56);", // bold, a rule, a group
				"q[32,46) -> q[32,46) q[32,46);", "q[32,46) -> ;")), text.toString()); // repetition
	}

	@Test
	void sqlRulesMainBuildsTheSerializedGrammarThroughTheStandIn(@TempDir Path dir) throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so that GrammarSite
		// can bind the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process site = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "GrammarSite", "" + port)
				.redirectErrorStream(true).start();
		try {
			// The site prints its startup line only after binding, so waiting for the first 16
			// bytes ensures it accepts connections before SqlRules starts.
			assertTrue(new String(site.getInputStream().readNBytes(16)).startsWith("GrammarSite"));
			sqlRulesMain(dir, java, port);
		} finally {
			// The site loops until killed, so destroy must run even when the test fails.
			site.destroy();
		}
	}

	static void sqlRulesMain(Path dir, String java, int port) throws Exception {
		// SqlRules main writes src/main/resources/oracle/dbtools/parser/plsql relative to its
		// working directory, so that folder is created inside the temporary dir and the child is
		// started there.
		Path out = Files.createDirectories(dir.resolve("src/main/resources/oracle/dbtools/parser/plsql"));
		// The proxy properties route every HTTP fetch the child makes to the local site.
		Process process = new ProcessBuilder(java, "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + port, "-cp", System.getProperty("java.class.path"),
				SqlRules.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe; the log is
		// the failure message.
		String log = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), log);
		assertTrue(log.contains("number -> digits\n"), log); // not found
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(out.resolve("serializedSqlBNF.xml").toFile()))) {
			// Although it is named .xml, the file is read with ObjectInputStream, and its rule set
			// must equal what SqlRules.getRules returns in this JVM.
			assertEquals(SqlRules.getRules(), in.readObject());
		}
	}
}
