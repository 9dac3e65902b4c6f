/*
 * Stand-in for Oracle's JDBC thin driver and its server, which cannot run here. It accepts
 * jdbc:oracle:thin:@HOST:PORT:SID and connects to the H2 TCP server at HOST:PORT, database SID,
 * in H2's Oracle mode. stubs/oracle.sql gives that database the dictionary views, TO_NUMBER and
 * the catalog tables that FetchSchema reads.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements java.sql.Driver {

	private static final String PREFIJO = "jdbc:oracle:thin:@";

	private final org.h2.Driver h2 = new org.h2.Driver();

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String[] partes = url.substring(PREFIJO.length()).split(":");
		return h2.connect("jdbc:h2:tcp://" + partes[0] + ":" + partes[1] + "/" + partes[2] + ";MODE=Oracle", info);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIJO) && url.substring(PREFIJO.length()).split(":").length == 3;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
