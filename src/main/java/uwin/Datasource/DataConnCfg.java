/*
 * Opens and holds two shared JDBC connections, the master connection and the data-source
 * connection, each replaced through a setter that first closes the previous one. ConnMaster also
 * records the master's type, and isExistDbc reads that type, so isExistDbc needs ConnMaster to
 * have run first. A failed connection becomes a null connection and a false result, not an
 * exception.
 */
package uwin.Datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

//数据库连接：主库连接（服务器的系统库）与数据源连接
public class DataConnCfg {
	private static Connection connMaster	= null;
	private static Connection connFds		= null;
	private static String masterType		= null;

	//数据库类型对应的 JDBC 驱动
	public static String getConnDriver(String connType) {
		if (connType.equals("SQL Server")){
			return "net.sourceforge.jtds.jdbc.Driver";
		} else if (connType.equals("MySQL")){
			return "com.mysql.cj.jdbc.Driver";
		} else if (connType.equals("Oracle")){
			return "oracle.jdbc.driver.OracleDriver";
		}
		// An unknown type gives null, which makes Class.forName in connect throw, so that
		// connection attempt yields null.
		return null;
	}

	public static boolean ConnMaster(String connType, String url, String userName, String userPwd) {
		masterType = connType;
		// Even a failed attempt closes and drops the previous master connection.
		setConnMaster(connect(connType, url, userName, userPwd));
		return connMaster != null;
	}

	public static boolean ConnFds(String connType, String url, String userName, String userPwd) {
		setConnFds(connect(connType, url, userName, userPwd));
		return connFds != null;
	}

	//连接失败时为 null，不抛出异常
	private static Connection connect(String connType, String url, String userName, String userPwd) {
		try {
			Class.forName(getConnDriver(connType));
			return DriverManager.getConnection(url, userName, userPwd);
		} catch (Exception e) {
			return null;
		}
	}

	//替换主库连接，并关闭原有的连接
	public static void setConnMaster(Connection conn) {
		close(connMaster);
		connMaster = conn;
	}

	public static void setConnFds(Connection conn) {
		close(connFds);
		connFds = conn;
	}

	private static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}
	}

	//主库连接所在的服务器上是否有该数据库
	public static boolean isExistDbc(String dbName) {
		if (connMaster == null) {
			return false;
		}
		//Oracle 没有 catalog：主库连接连的就是该数据库（服务名），连上即存在
		if (masterType.equals("Oracle")) {
			return true;
		}
		// Scans the server's catalog names for an exact, case-sensitive match; a metadata error
		// counts as absent.
		try (ResultSet rs = connMaster.getMetaData().getCatalogs()) {
			while (rs.next()) {
				if (dbName.equals(rs.getString(1))) {
					return true;
				}
			}
		} catch (SQLException e) {
		}
		return false;
	}
}
