/*
 * Runs SqlId's main with its output captured, over a temporary tree holding the sample body, a
 * script in a subfolder and a .sql file. Statements in the first two get an ID comment, the .sql
 * file is left as it was, and a second run stamps nothing. The usage text and the
 * missing-directory message are checked as well.
 */
package oracle.dbtools.parser.plsql;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.util.Service;

class SqlIdTest {

	static String sqlId(String... args) throws Throwable {
		return PlsqlCYKTest.run(() -> SqlId.main(args));
	}

	@Test
	void stampsEachStatementOnce(@TempDir Path dir) throws Throwable {
		Path body = dir.resolve("ams_campaign_pvt.pkb");
		Files.writeString(body, PlsqlCYKTest.packageBody());
		Path script = Files.createDirectory(dir.resolve("sub")).resolve("test.pls");
		Files.writeString(script, Service.readFile(SqlId.class, "test.sql"));
		Path other = dir.resolve("notes.sql");
		Files.writeString(other, "select 1 from dual;");

		// Two files are processed, the .pkb and the .pls in the subfolder, so subfolders are
		// searched; notes.sql is not counted.
		assertEquals("Processed 2 files, found 11 statements, stamped 11 of them\n", sqlId(dir.toString(), "ID"));
		String stamped = Files.readString(script);
		// The stamp is ID plus six hex digits or dashes, placed after the statement's first
		// keyword; the space that followed the keyword stays after the comment, giving two spaces.
		assertTrue(stamped.matches("(?s)select /\\* ID[0-9a-f-]{6} \\*/  d\\.dname.*insert /\\* ID.{6} \\*/  into emp.*"
				+ "update /\\* ID.{6} \\*/  emp set.*"), stamped);
		assertTrue(Files.readString(body).contains("(SELECT /* ID"));
		assertEquals("select 1 from dual;", Files.readString(other));

		// The same eleven statements are found again, but none is stamped twice, and the file is
		// left unchanged.
		assertEquals("Processed 2 files, found 11 statements, stamped 0 of them\n", sqlId(dir.toString(), "ID"));
		assertEquals(stamped, Files.readString(script));
	}

	@Test
	void reportsUsageAndAMissingDirectory(@TempDir Path dir) throws Throwable {
		assertTrue(sqlId().startsWith("Usage: java -jar <utils-nodeps.jar>"));
		assertTrue(sqlId(dir.resolve("none").toString()).startsWith("Specified directory does not exist.\n"));
	}
}
