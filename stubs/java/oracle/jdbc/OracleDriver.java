/*
 * Stand-in for the Oracle JDBC driver class oracle.jdbc.OracleDriver (not the real driver, which
 * is not used here). It registers itself with DriverManager when loaded, accepts jdbc:oracle:thin:
 * URLs and hands each connection on to an embedded H2 database in Oracle mode, ignoring host,
 * port, user and password.
 *
 * The system property volumetest.db names the H2 database URL. By default it is the stand-in's own
 * data, an in-memory database made from stubs/dbsource/dba_source.sql (a path relative to the
 * directory the run starts in, the project root). Run from the project root:
 *   mvn -q -B test-compile exec:java -Dexec.mainClass=oracle.dbtools.parser.plsql.VolumeTest
 * and add, for another database (a script, or a database file: jdbc:h2:/data/src;MODE=Oracle):
 *   "-Dvolumetest.db=jdbc:h2:mem:other;MODE=Oracle;INIT=RUNSCRIPT FROM '/tmp/other.sql'"
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements java.sql.Driver {
	public static final String DEFAULT_DB =
			"jdbc:h2:mem:dbsource;MODE=Oracle;INIT=RUNSCRIPT FROM 'stubs/dbsource/dba_source.sql'";
	private static final java.sql.Driver h2 = new org.h2.Driver();

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The H2 database URL that connections go to. */
	static String target() {
		return System.getProperty("volumetest.db", DEFAULT_DB);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		return acceptsURL(url) ? h2.connect(target(), new Properties()) : null;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:oracle:thin:");
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return h2.getPropertyInfo(target(), info);
	}

	@Override
	public int getMajorVersion() {
		return h2.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return h2.getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return h2.jdbcCompliant();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return h2.getParentLogger();
	}
}
