/*
 * Keeps the data-source settings in one static Properties object shared by all callers. The object
 * is loaded from the settings file in the working directory on the first getInstance call and
 * written back whole by saveProp. Getters return null for absent keys. The URL getters split the
 * stored url with a regular expression rather than reading separate keys. Setters change only
 * memory, so nothing persists until saveProp runs.
 */
package uwin.Datasource;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//数据源配置文件：工作目录下的 datasource.ini（java.util.Properties 格式）
public class DatasourceIni {
	private static final String FILE_NAME	= "datasource.ini";
	//连接串 <前缀>//<地址>:<端口>/<数据库名> 中的地址、端口、数据库名
	private static final Pattern URL_PARTS	= Pattern.compile("//([^:/]*):([^/]*)/(.*)");

	private static DatasourceIni instance	= null;
	private static Properties prop			= new Properties();

	//第一次调用时读取配置文件
	public static DatasourceIni getInstance() {
		if (instance == null) {
			instance = new DatasourceIni();
			// Loading happens only in this first-call branch, so a missing or edited file is not
			// re-read later in the same JVM.
			try (FileInputStream in = new FileInputStream(FILE_NAME)) {
				prop.load(in);
			} catch (IOException e) {
				//没有配置文件：没有保存的设置
			}
		}
		return instance;
	}

	public static void saveProp() throws IOException {
		try (FileOutputStream out = new FileOutputStream(FILE_NAME)) {
			prop.store(out, "datasource");
		}
	}

	//没有保存的连接串时为 null
	private static String getUrlPart(int part) {
		String url = prop.getProperty("url");
		if (url == null) {
			return null;
		}
		Matcher m = URL_PARTS.matcher(url);
		// find rather than matches, so any prefix before // is accepted; a url without this shape
		// gives null.
		return m.find() ? m.group(part) : null;
	}

	public static String getUrlIp() {
		return getUrlPart(1);
	}

	public static String getUrlPort() {
		return getUrlPart(2);
	}

	public static String getUrlDataname() {
		return getUrlPart(3);
	}

	public static String getConnType() {
		return prop.getProperty("connType");
	}

	public static String getUserName() {
		return prop.getProperty("userName");
	}

	public static String getPassword() {
		return prop.getProperty("password");
	}

	public static String getDialect() {
		return prop.getProperty("dialect");
	}

	public static void setConnType(String connType) {
		prop.setProperty("connType", connType);
	}

	public static void setDriver(String driver) {
		prop.setProperty("driver", driver);
	}

	public static void setUrl(String url) {
		prop.setProperty("url", url);
	}

	public static void setUserName(String userName) {
		prop.setProperty("userName", userName);
	}

	public static void setPassword(String password) {
		prop.setProperty("password", password);
	}

	public static void setDialect(String dialect) {
		prop.setProperty("dialect", dialect);
	}
}
