/*
 * Runs VolumeTest's main in a child JVM on this test's class path, with optional -D properties,
 * and returns its merged output after checking a zero exit code. The first test counts the
 * txt.length= lines over the default rows and looks for the cumulative parse time and the absence
 * of any exception. The second sets volumetest.db to an in-memory H2 database whose init script
 * loads the source rows and breaks one unit, so the run must stop at that unit.
 */
package oracle.dbtools.parser.plsql;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs VolumeTest in a JVM of its own, as its static block connects once, through the stand-in
 * Oracle driver of stubs/.
 */
class VolumeTestRunTest {

	static String volumeTest(String... properties) throws Exception {
		List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		// Properties precede the class name so that the JVM reads them as system properties rather
		// than program arguments.
		command.addAll(List.of(properties));
		command.add(VolumeTest.class.getName());
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output, with errors merged, is read in full before waitFor, so the child never blocks on
		// a full pipe.
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), out);
		return out;
	}

	@Test
	void parsesEveryUnitUntilTheRowsEnd() throws Exception {
		String out = volumeTest();
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// exact number of occurrences, 12 here.
		assertEquals(12, out.split("txt.length=", -1).length - 1, out);
		assertTrue(out.contains("============== 10 ==============\nCumulative parse time: "), out);
		assertFalse(out.contains("Exception"), out);
	}

	@Test
	void stopsAtTheFirstUnitThatDoesNotParse(@TempDir Path dir) throws Exception {
		Path script = dir.resolve("bad.sql");
		// The script loads the rows and then turns every END IF; of AMS_CAMPAIGN_PVT2 into END;,
		// so that unit no longer parses.
		Files.writeString(script, "RUNSCRIPT FROM 'stubs/dbsource/dba_source.sql';\n"
				+ "UPDATE dba_source SET text = REPLACE(text, 'END IF;', 'END;') WHERE name = 'AMS_CAMPAIGN_PVT2';\n");
		String out = volumeTest("-Dvolumetest.db=jdbc:h2:mem:bad;MODE=Oracle;INIT=RUNSCRIPT FROM '" + script + "'");
		assertEquals(5, out.split("txt.length=", -1).length - 1, out);
		// The failing unit's text is printed, and the unit after it is never reached.
		assertTrue(out.contains("PACKAGE BODY ams_campaign_pvt2 IS\n"), out);
		assertFalse(out.contains("ams_campaign_pvt3"), out);
	}
}
