package oracle.hadoop.utils;

import java.io.Console;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.sql.CharacterSet;

/**
 * Static Database utility methods
 */
public final class DBUtils
{
  /**
   * This sets a JVM-wide system property in getConnection, so it stays in effect for every later
   * connection in this process.
   */
  public static final String ORANET_TNS_ADMIN = "oracle.net.tns_admin";
  public static final String ORANET_WALLET_LOC = "oracle.net.wallet_location";
  public static final String THIN_CONN_DRIVER = "thin";

  /*
  quoted_id: Lowercase, uppercase, numeric, space, '_', '$', '#' and other characters
  non-quoted_id:
  [a-zA-Z] : Must start with character
   and 0 or more of : Lowercase, uppercase, numeric, '_', '$', '#' and other characters.
  alphanumeric: lowe-case, upper-case or number
  */
  public static final String QUOTED_ID = "\"[^\"\0]+\"";
  /**
   * Must begin with an ASCII letter, followed by word characters, '$' or '#', e.g. EMP$1. The
   * intersection also excludes '"' and NUL.
   */
  public static final String NONQUOTED_ID = "[a-zA-Z][\\w$#&&[^\"\0]]*";
  /**
   * The quoted form is tried first. Group 1 captures the whole identifier, quotes included. A
   * quoted name needs at least one character and cannot contain '"' or NUL.
   */
  public static final String DELIMITED_IDENTIFER_PATTERN_STRING =
    "(" + QUOTED_ID + "|" + NONQUOTED_ID + ")";
  public static final Pattern DELIMITED_IDENTIFIER_PATTERN =
    Pattern.compile(DELIMITED_IDENTIFER_PATTERN_STRING);
  static final String JDBC="jdbc:oracle:";

  /**
   * Create a CharacterSet.
   *
   * @param charsetid the character set id.
   */
  public static CharacterSet makeCharacterSet(int charsetid)
  {
    // Unknown ids are rejected rather than returned.
    CharacterSet charset = CharacterSet.make(charsetid);

    if(charset.isUnknown())
      throw new IllegalArgumentException("unknown character set");

    return charset;
  }

  /**
   * Alter session timezone for the supplied connection
   *
   * @param conn the database connection
   * @param TZ   the new timezone for the connection
   */
  public static void alterSessionTimezone(Connection conn, TimeZone TZ)
  throws SQLException
  {
    if(null == conn || null == TZ)
      throw new IllegalArgumentException("null connection or timezone");

    // The casts require an Oracle JDBC connection. Any other Connection fails with
    // ClassCastException, which is not wrapped. Offset ids lose their GMT prefix, e.g. "GMT+08:00"
    // becomes "+08:00". A bare "GMT" is left as is because of the length check.
    try {
      // set the default time zome for Oracle timezone data types
      ((OracleConnection) conn).setDefaultTimeZone(TZ);

      // e.g. "PST", "US/Pacific", "GMT".
      String tzStr = TZ.getID().trim();

      // strip the GMT prefix from offset ids such as "GMT+08:00"
      if (tzStr.startsWith("GMT") && tzStr.length() > 3)
        tzStr = tzStr.substring(3);

      ((OracleConnection) conn).setSessionTimeZone(tzStr);
    }
    catch(SQLException se) {
      // The message uses the untrimmed zone id, and the driver error is kept as the cause.
      String msg = "Could not set session time zone: " + TZ.getID();

      throw new SQLException(msg, se);
    }
  }

  /**
   * Splits a table name into the schema and table names. Will convert
   * non-quoted names to upper-case and unquote quoted names.
   *
   * Sets the String array to
   * 0: The schema name (null if not present)
   * 1: The table name
   *
   * @param tableName table name to be split
   *
   * @throws ParseException if the tableName is invalid
   */
  public static String[] splitTableName(String tableName) throws ParseException {
    String[] names = new String[2];

    List<String> values = parseSQLIdentifiers(tableName, '.');

    // Both null and empty input arrive here as a null list.
    if (values == null) {
      throw new IllegalArgumentException("table name is null or empty");
    }

    int cnt = values.size();

    if (cnt > 2) {
      throw new ParseException("invalid table name", 0);
    }

    // parseSQLIdentifiers either throws, returns null, or returns at least one token, so cnt is 1
    // or 2 here. Quoted names lose their quotes; unquoted names are upper-cased.
    for (int i = 0; i < cnt; ++i) {
      values.set(i, normalizeSQLName(values.get(i)));
    }

    names[1] = values.get(cnt - 1);

    if (cnt == 2) {
      names[0] = values.get(0);
    }

    return names;
  }

  /**
   * Parse the SQL identifiers into separate tokens ignoring delimiters in
   * quoted tokens.
   *
   * @param input the input SQL string.
   * @param delimiter the delimiter character.
   *
   * @return the SQL identifiers.
   *
   * @throws ParseException if the SQL identifier is invalid
   */
  public static List<String> parseSQLIdentifiers(String input, char delimiter)
  throws ParseException
  {
    final String ERRMSG = "Invalid SQL name: ";

    if(input == null)
      return null;

    int len = input.length();

    if(len == 0)
      return null;

    // search for valid identifiers
    Matcher m = DELIMITED_IDENTIFIER_PATTERN.matcher(input);
    List<String> ids = new ArrayList<String>();
    int start = 0;

    // Each identifier must begin exactly where the previous delimiter ended. Leading spaces, empty
    // segments such as "a..b", or text between tokens are therefore rejected. Example:
    // scott."My.Tab" yields [scott, "My.Tab"], because the dot inside quotes is not a delimiter.
    while(m.find(start)) {
      // ensure the found group follows the start
      if(m.start() != start)
        throw new ParseException(ERRMSG + input, m.start());

      ids.add(m.group(1));

      // reached the end of input
      int end = m.end();

      if(end == len)
        return ids;

      // not the end, the next character must be the delimiter
      if(input.charAt(end) != delimiter)
        throw new ParseException(ERRMSG + input, end);

      // continue from the end of the delimiter
      start = end + 1;
    }

    // Reached when no identifier starts at start. This includes a trailing delimiter such as "a.",
    // where start equals the length.
    throw new ParseException(ERRMSG + input, start);
  }

  /**
   * Normalizes the SQL table or column name. The normalized name is
   * derived from the input parameter as follows:
   *
   * Unquotes the name if the name is quoted, else, makes it upper case.
   *
   * @param name the name to be normalized
   *
   * @return the normalized name
   */
  public static String normalizeSQLName(String name) {
    if (MiscUtils.isQuoted(name, '"')) {
      return name.substring(1, name.length() - 1);
    }
    else {
      return name != null ? name.toUpperCase() : name;
    }
  }

  /**
   * Helper class to create database connections.
   */
  public static abstract class ConnectionBuilder
  {
    protected abstract String getUser();
    protected abstract String getPassword();
    protected abstract String getUrl();
    protected abstract String getTNSEntry();
    protected abstract String getTNSAdmin();
    protected abstract String getWalletLocation();

    /**
     * Prompt user for password.
     */
    protected String getConsolePassword()
    {
      // System.console() returns null when there is no interactive console, e.g. with redirected
      // input.
      Console cons = System.console();
      String errmsg = "cannot prompt for database password, System console is null";

      if(cons == null) {
        throw new IllegalStateException(errmsg);
      }

      // Blocks until a line is entered; the typed password is not echoed.
      return new String(cons.readPassword("[%s]", "Enter Database Password:"));
    }

    /**
     * Create a database connection.
     *
     * @throws SQLException if connection cannot be created.
     */
    public Connection getConnection()
      throws SQLException
    {
      return getConnection(null);
    }

    /**
     * Create a database connection.
     *
     * @param props the JDBC connection properties.
     *
     * @throws SQLException if connection cannot be created.
     */
    public Connection getConnection(Properties props)
      throws SQLException
    {
      OracleDataSource ods;
      Connection conn;
      Properties conn_props;

      // use passed properties or create new ones
      conn_props = (null == props) ? new Properties() : props;

      // set tns_admin into system properties if value
      String tnsAdmin = getTNSAdmin();

      if (!MiscUtils.isNullOrEmpty(tnsAdmin)) {
        System.setProperty(DBUtils.ORANET_TNS_ADMIN, tnsAdmin);
      }

      // set wallet_location property if value
      String walletLocation = getWalletLocation();

      // A wallet supplies the credentials, so user and password are set only when no wallet
      // location is given. The caller's Properties object is modified in place.
      if (!MiscUtils.isNullOrEmpty(walletLocation)) {
        conn_props.setProperty(DBUtils.ORANET_WALLET_LOC, walletLocation);
      }
      // set user and password
      else {
        String username = getUser();

        if (MiscUtils.isNullOrEmpty(username)) {
          throw new IllegalArgumentException("no connection user specified");
        }

        // Properties.setProperty rejects null values, so getPassword must not return null on this
        // path.
        conn_props.setProperty("user", username);

        // set the password
        conn_props.setProperty("password", getPassword());
      }

      ods = new OracleDataSource();

      // Note: Always create connections using the thin jdbc driver.
      ods.setDriverType(DBUtils.THIN_CONN_DRIVER);

      // if URL is specified, use it directly
      String connUrl = getUrl();

      // A URL takes precedence, and the TNS entry is consulted only when no URL is given. Only the
      // "jdbc:oracle:" prefix is checked.
      if(!MiscUtils.isNullOrEmpty(connUrl)) {
        if(!connUrl.startsWith(DBUtils.JDBC)) {
          String errMsg = "connection url must start with a driver prefix such as " +
              DBUtils.JDBC + DBUtils.THIN_CONN_DRIVER + ":";

          throw new IllegalArgumentException(errMsg);
        }

        ods.setURL(connUrl);
      }
      else {
        // get TNS entry if specified in place of the URL
        String tnsEntry = getTNSEntry();

        if(MiscUtils.isNullOrEmpty(tnsEntry))
          throw new IllegalArgumentException("either connection url or TNS entry must be specified.");

        // use TNS entry
        ods.setTNSEntryName(tnsEntry);
      }

      // set connection properties
      ods.setConnectionProperties(conn_props);

      // create the database connection
      conn = ods.getConnection();

      // disable auto commit
      conn.setAutoCommit(false);

      // Auto-commit is off, so callers must commit or roll back their own work.
      return conn;
    }
  }

  /**
   * Helper subclass of ConnectionBuilder for a Data Object. Implements methods
   * for getting TNS entry and Wallet Location relative to client or cluster.
   */
  public static abstract class HadoopConnectionBuilder extends ConnectionBuilder {
    private final boolean isCluster;

    protected abstract String getClientTNSAdmin();
    protected abstract String getClientWalletLocation();

    protected abstract String getClusterTNSAdmin();
    protected abstract String getClusterWalletLocation();

    @Override
    protected String getTNSAdmin() {
      // The flag is fixed at construction, so one builder always reads either the cluster settings
      // or the client settings.
      return isCluster ?  getClusterTNSAdmin() : getClientTNSAdmin();
    }

    @Override
    protected String getWalletLocation() {
      return isCluster ? getClusterWalletLocation() : getClientWalletLocation();
    }

    /**
     * Data Object construction sets flag isCluster to true for running on cluster (Reducer)
     * or false for running on client
     * @param isCluster true when running on the cluster, false on the client
     */
    public HadoopConnectionBuilder(boolean isCluster) {
      this.isCluster = isCluster;
    }
  }

  /**
   * Check if a table exists.
   *
   * @param conn     the database connection
   * @param schema   the name of the schema
   * @param table    the table name
   */
  public static boolean checkTableName(Connection conn, String schema, String table)
  throws SQLException
  {
    int tableCount;

    // generate SQL query
    String query =
      "SELECT COUNT(TABLE_NAME) FROM SYS.ALL_TABLES WHERE OWNER=? AND TABLE_NAME=?";

    // Names are compared exactly as passed; no normalization is applied here. A count other than
    // exactly 1 is treated as not found.
    try (PreparedStatement pstmt = conn.prepareStatement(query)) {
      pstmt.setString(1, schema);
      pstmt.setString(2, table);

      ResultSet rset = pstmt.executeQuery();

      // return false if no resultset is available
      if(!rset.next())
        return false;

      // get the number of occurences of the table
      tableCount = rset.getInt(1);

      if(tableCount != 1)
        return false;
    }

    return true;
  }

  /**
   * Check if all columns exist in a table.
   *
   * @param conn     the database connection
   * @param schema   the name of the schema
   * @param table    the table name
   * @param columns  the list of columns to be checked in the table
   */
  public static boolean checkTableColumns(Connection conn, String schema, String table,
                                          List<String> columns)
  throws SQLException
  {
    // only check the table if the column list is empty
    if(columns == null || columns.size() == 0)
      return checkTableName(conn, schema, table);

    // generate SQL query
    int columnCount = columns.size();
    // The capacity is only a starting size. Each column after the first adds ", ?", e.g. three
    // columns give ANY(?, ?, ?).
    StringBuilder queryBuilder = new StringBuilder(150 + 3 * columnCount);
    queryBuilder.append("SELECT COUNT(DISTINCT(COLUMN_NAME)) FROM ");
    queryBuilder.append("SYS.ALL_TAB_COLUMNS WHERE OWNER=? and TABLE_NAME=? ");
    queryBuilder.append("AND COLUMN_NAME = ANY(");

    for(int i=0; i < columnCount; ++i) {
      if(i != 0)
        queryBuilder.append(", ");
      queryBuilder.append("?");
    }

    queryBuilder.append(")");

    // prepare the SQL statement
    String query = queryBuilder.toString();

    try (PreparedStatement pstmt = conn.prepareStatement(query)) {

      // set parameters
      int index=1;
      pstmt.setString(index++, schema);
      pstmt.setString(index++, table);

      // Parameters follow the placeholders: 1 is the schema, 2 the table, then one per column in
      // list order.
      for(String colm: columns)
        pstmt.setString(index++, colm);

      // The query counts distinct names found. A column that is listed twice or missing makes the
      // count differ from columnCount, and the check returns false.
      ResultSet rset = pstmt.executeQuery();

      // return false if no resultset is available
      if(!rset.next())
        return false;

      // return false if the number of columns found is incorrect.
      if(columnCount != rset.getInt(1))
        return false;
    }

    return true;
  }

  /**
   * Used for checking database connectivity from command line
   * @param args Command line arguments
   */
  public static void main(String[] args) {
    // Accepts exactly one or two arguments; otherwise it prints the usage and exits with status 1.
    if (args.length < 1 || args.length > 2) {
      System.out.println("Usage: <dbURL> [<dbUser>]\n\n");
      System.out.println("  When using Oracle Wallet, set Java properties " +
                         DBUtils.ORANET_WALLET_LOC + " and " + DBUtils.ORANET_TNS_ADMIN +"\n");
      System.out.println("  e.g. Using Oracle Wallet set Java properties for tns_admin directory\n" +
            "       and Oracle Wallet directory with TNS name MyDB\n");
      System.out.println("  java -Doracle.net.tns_admin=<tns_admin> " +
            "-Doracle.net.wallet_location=<wallet_dir> " +
            "-cp \"./jlib/*\" oracle.hadoop.utils.DBUtils " + "jdbc:oracle:thin:@MyDB\n");
      System.out.println("  e.g. Providing <dbURL> and <dbUser> where the database is running\n" +
            "       locally on port 1521, with service name MyOracleDatabaseService.\n" +
            "       (with password prompting for user \"scott\")\n");
      System.out.println("  java -cp \"./jlib/*\" " +  "oracle.hadoop.utils.DBUtils " +
            " \"jdbc:oracle:thin:@//localhost:1521/MyOracleDatabaseService\"  scott \n");
      System.exit(1);
    }

    String URL = args[0];
    String user = null;
    if (args.length == 2) {
      user = args[1];
    }

    ConnectionBuilder connBuilder = new ConnectionBuilder() {
      String m_dbUser;
      String m_dbURL;
      String m_walletLocation;
      String m_tnsAdmin;

      public ConnectionBuilder oneConnection(String dbUser, String dbURL) {
        m_dbURL = dbURL;
        m_dbUser = dbUser;

        // A null user selects wallet mode. This mode needs both the wallet location and the TNS
        // admin system properties, and a missing one exits with status 1.
        if (m_dbUser == null) {
          m_walletLocation = System.getProperty(DBUtils.ORANET_WALLET_LOC);
          m_tnsAdmin = System.getProperty(DBUtils.ORANET_TNS_ADMIN);

          if (m_walletLocation != null) {
            System.out.println("Using Oracle Wallet location = " + m_walletLocation);
          }
          else {
            System.err.println("Java property "+ DBUtils.ORANET_WALLET_LOC +
                " must be set for Oracle Wallet usage");
            System.exit(1);
          }

          if (m_tnsAdmin != null) {
            System.out.println("Using tns admin = " + m_tnsAdmin);
          }
          else {
            System.err.println("Java property "+ DBUtils.ORANET_TNS_ADMIN +
                " must be set for Oracle Wallet usage");
            System.exit(1);
          }
        }
        return this;
      }

      @Override
      protected String getUser() {
        // Quoted user names are unquoted and unquoted ones are upper-cased; null stays null.
        return DBUtils.normalizeSQLName(m_dbUser);
      }

      @Override
      protected String getPassword() {
        return getConsolePassword();
      }

      @Override
      protected String getUrl() {
        return m_dbURL;
      }

      @Override
      protected String getTNSEntry() {
        return null;
      }

      @Override
      protected String getTNSAdmin() {
        return m_tnsAdmin;
      }

      @Override
      protected String getWalletLocation() {
        return m_walletLocation;
      }
    }.oneConnection(user, URL);

    try {
      Properties connProps = new Properties();
      // Only SQLException is caught. The argument checks in getConnection end the program with an
      // uncaught exception.
      connBuilder.getConnection(connProps);
    }
    catch (SQLException e) {
      System.out.println("JDBC connection failed.");
      System.err.println(e.getMessage());
      System.exit(1);
    }

    System.out.println("JDBC connection succeeded.");
    System.exit(0);
  }
}
