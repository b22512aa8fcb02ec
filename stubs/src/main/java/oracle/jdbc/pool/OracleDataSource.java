/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.pool.OracleDataSource and the Oracle Database,
 * neither of which can be had here. It holds only the members that DBUtils calls and hands on to
 * an H2 database served by H2's TCP server:
 *  - jdbc:oracle:thin:@//host:port/service connects to H2's database "service" on host:port;
 *  - a TNS alias (jdbc:oracle:thin:@ALIAS, or setTNSEntryName) is resolved to host, port and
 *    service name from tnsnames.ora in the directory of the system property oracle.net.tns_admin;
 *  - user and password come from the connection properties or, where none are given, from the
 *    wallet's stand-in: wallet.properties in the directory oracle.net.wallet_location, whose key is
 *    the alias and whose value is user/password;
 *  - the views SYS.ALL_TABLES and SYS.ALL_TAB_COLUMNS are made over INFORMATION_SCHEMA when
 *    missing, and Oracle's "= ANY (list)" is handed to H2 as "IN (list)".
 */
package oracle.jdbc.pool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;

/**
 * Makes connections to the database named by a URL or a TNS entry.
 */
public class OracleDataSource
{
  static final String TNS_ADMIN = "oracle.net.tns_admin";
  static final String WALLET_LOCATION = "oracle.net.wallet_location";
  private static final Pattern EASY_CONNECT = Pattern.compile("//([^:/]+):(\\d+)/(.+)");
  private static final Pattern ANY_LIST = Pattern.compile("=\\s*ANY\\s*\\(", Pattern.CASE_INSENSITIVE);

  private String driverType;
  private String url;
  private String tnsEntryName;
  private Properties connectionProperties = new Properties();

  public void setDriverType(String driverType)
  {
    this.driverType = driverType;
  }

  public void setURL(String url)
  {
    this.url = url;
  }

  public void setTNSEntryName(String tnsEntryName)
  {
    this.tnsEntryName = tnsEntryName;
  }

  public void setConnectionProperties(Properties props)
  {
    this.connectionProperties = props;
  }

  /**
   * Connect to the database.
   *
   * @throws SQLException if the target cannot be resolved or the database refuses the connection
   */
  public Connection getConnection() throws SQLException
  {
    String target = tnsEntryName;
    if(url != null) {
      String prefix = "jdbc:oracle:" + driverType + ":@";
      if(!url.startsWith(prefix))
        throw new SQLException("Invalid Oracle URL specified: " + url);
      target = url.substring(prefix.length());
    }
    if(target == null)
      throw new SQLException("neither URL nor TNS entry name is set");
    Matcher m = EASY_CONNECT.matcher(target);
    if(!m.matches() && !(m = EASY_CONNECT.matcher(resolveTNSEntry(target))).matches())
      throw new SQLException("invalid address for " + target);
    String user = connectionProperties.getProperty("user");
    String password = connectionProperties.getProperty("password");
    if(user == null) {
      String[] credentials = readWallet(target);
      user = credentials[0];
      password = credentials[1];
    }
    Connection h2 = DriverManager.getConnection(
      "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/./" + m.group(3), user, password);
    try(Statement stmt = h2.createStatement()) {
      stmt.execute("CREATE SCHEMA IF NOT EXISTS SYS");
      stmt.execute("CREATE VIEW IF NOT EXISTS SYS.ALL_TABLES AS SELECT TABLE_SCHEMA AS OWNER, " +
                   "TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'");
      stmt.execute("CREATE VIEW IF NOT EXISTS SYS.ALL_TAB_COLUMNS AS SELECT TABLE_SCHEMA AS OWNER, " +
                   "TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS");
    }
    return wrap(h2);
  }

  /** Finds the alias in tnsnames.ora and gives its address as //host:port/service. */
  private static String resolveTNSEntry(String alias) throws SQLException
  {
    String dir = System.getProperty(TNS_ADMIN);
    if(dir == null)
      throw new SQLException("cannot resolve " + alias + ": " + TNS_ADMIN + " is not set");
    String text;
    try {
      text = new String(Files.readAllBytes(new File(dir, "tnsnames.ora").toPath()),
                        StandardCharsets.UTF_8).replaceAll("#[^\n]*", "");
    } catch(IOException ex) {
      throw new SQLException("cannot read tnsnames.ora in " + dir, ex);
    }
    int depth = 0, start = 0;
    String name = null;
    for(int i = 0; i < text.length(); ++i) {
      char c = text.charAt(i);
      if(depth == 0 && c == '=') {
        name = text.substring(start, i).trim();
        start = i + 1;
      } else if(c == '(') {
        ++depth;
      } else if(c == ')' && --depth == 0) {
        String entry = text.substring(start, i + 1);
        start = i + 1;
        if(alias.equalsIgnoreCase(name)) {
          return "//" + parameter(entry, "HOST") + ":" + parameter(entry, "PORT") + "/" +
                 parameter(entry, "SERVICE_NAME");
        }
      }
    }
    throw new SQLException("TNS entry " + alias + " not found in " + dir);
  }

  private static String parameter(String entry, String key) throws SQLException
  {
    Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)",
                                Pattern.CASE_INSENSITIVE).matcher(entry);
    if(!m.find())
      throw new SQLException(key + " missing in TNS entry " + entry.trim());
    return m.group(1);
  }

  /** Reads user and password for the alias from the wallet's stand-in. */
  private String[] readWallet(String alias) throws SQLException
  {
    String dir = connectionProperties.getProperty(WALLET_LOCATION, System.getProperty(WALLET_LOCATION));
    if(dir == null)
      throw new SQLException("no user given and no wallet location set");
    Properties wallet = new Properties();
    try(InputStream in = new FileInputStream(new File(dir, "wallet.properties"))) {
      wallet.load(in);
    } catch(IOException ex) {
      throw new SQLException("cannot read the wallet in " + dir, ex);
    }
    String credentials = wallet.getProperty(alias);
    int slash = credentials == null ? -1 : credentials.indexOf('/');
    if(slash < 0)
      throw new SQLException("no credentials for " + alias + " in the wallet");
    return new String[] { credentials.substring(0, slash), credentials.substring(slash + 1) };
  }

  /** Gives the H2 connection the OracleConnection calls. */
  private static OracleConnection wrap(Connection h2)
  {
    TimeZone[] defaultTimeZone = new TimeZone[1];
    return (OracleConnection)Proxy.newProxyInstance(
      OracleConnection.class.getClassLoader(), new Class<?>[] { OracleConnection.class },
      (proxy, method, args) -> {
        switch(method.getName()) {
          case "setDefaultTimeZone":
            defaultTimeZone[0] = (TimeZone)args[0];
            return null;
          case "setSessionTimeZone":
            try(PreparedStatement ps = h2.prepareStatement("SET TIME ZONE ?")) {
              ps.setString(1, (String)args[0]);
              ps.execute();
            }
            return null;
          case "prepareStatement":
            args[0] = ANY_LIST.matcher((String)args[0]).replaceAll("IN (");
            break;
          default:
        }
        try {
          return method.invoke(h2, args);
        } catch(InvocationTargetException ex) {
          throw ex.getCause();
        }
      });
  }
}
