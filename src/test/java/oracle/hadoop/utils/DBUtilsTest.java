/*
 * Tests the database helpers against an H2 TCP server that the data source reaches through thin
 * URLs and TNS aliases. startDatabase runs once and shares its state with every test through
 * static fields: a temporary directory, the server, its URL, a tnsnames.ora with alias MYDB, a
 * wallet.properties, and the tables SCOTT.EMP and SCOTT."Mixed". The tests cover name parsing,
 * building connections, table and column checks and the session time zone. The main entry point is
 * run in a child JVM that reads the same files through system properties.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBUtilsTest
{
  /**
   * A class rule creates the folder before startDatabase and deletes it after stopDatabase, so
   * every file the tests write lives only for this class.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static Server server;
  static String url;
  static File dir;

  /** A ConnectionBuilder over plain values, as callers subclass it. */
  static class Builder extends DBUtils.ConnectionBuilder
  {
    /**
     * The password is not a field because every builder here returns the same one.
     */
    final String user, url, tnsEntry, tnsAdmin, wallet;

    Builder(String user, String url, String tnsEntry, String tnsAdmin, String wallet)
    {
      this.user = user; this.url = url; this.tnsEntry = tnsEntry;
      this.tnsAdmin = tnsAdmin; this.wallet = wallet;
    }

    protected String getUser() { return user; }
    protected String getPassword() { return "tiger"; }
    protected String getUrl() { return url; }
    protected String getTNSEntry() { return tnsEntry; }
    protected String getTNSAdmin() { return tnsAdmin; }
    protected String getWalletLocation() { return wallet; }
  }

  @BeforeClass
  public static void startDatabase() throws Exception
  {
    dir = tmp.getRoot();
    // Port 0 lets the server pick a free port. -ifNotExists lets a remote client create the
    // database ORCL under baseDir on first connect.
    server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir", dir.getPath()).start();
    // The actual port is read back from the server, so the URL always points at this run's server.
    url = "jdbc:oracle:thin:@//localhost:" + server.getPort() + "/ORCL";
    // The alias MYDB maps to the same host, port and service as the URL, so connecting by TNS name
    // reaches the same database. The leading comment line tests that comments are skipped.
    Files.write(new File(dir, "tnsnames.ora").toPath(), ("# aliases\nMYDB = (DESCRIPTION = " +
      "(ADDRESS = (PROTOCOL = TCP)(HOST = localhost)(PORT = " + server.getPort() + "))\n" +
      "  (CONNECT_DATA = (SERVICE_NAME = ORCL)))\n").getBytes(StandardCharsets.UTF_8));
    // Maps the alias MYDB to user/password, which are used whenever a connection gives no user.
    writeWallet("scott/tiger");
    try(Connection conn = connect(); Statement st = conn.createStatement()) {
      st.execute("CREATE SCHEMA SCOTT");
      st.execute("CREATE TABLE SCOTT.EMP (EMPNO INT, ENAME VARCHAR(10))");
      // The quoted name keeps its mixed case, so only a quoted lookup can find it.
      st.execute("CREATE TABLE SCOTT.\"Mixed\" (A INT)");
    }
  }

  @AfterClass
  public static void stopDatabase()
  {
    server.stop();
  }

  /**
   * Rewrites the whole wallet file; connectivityCheck uses this to plant wrong credentials and
   * then restore them.
   */
  static void writeWallet(String credentials) throws IOException
  {
    Files.write(new File(dir, "wallet.properties").toPath(),
                ("MYDB=" + credentials + "\n").getBytes(StandardCharsets.UTF_8));
  }

  static Connection connect() throws SQLException
  {
    return new Builder("scott", url, null, null, null).getConnection();
  }

  @Test
  public void makeCharacterSet()
  {
    // A supported id gives a known character set; an unsupported id throws instead of returning an
    // unknown one.
    assertFalse(DBUtils.makeCharacterSet(873).isUnknown());
    try {
      DBUtils.makeCharacterSet(9999);
      fail();
    } catch(IllegalArgumentException expected) { }
  }

  @Test
  public void sqlNames() throws ParseException
  {
    // The dot inside quotes is not a separator, and quoted parts keep their quotes and case, so
    // this splits into exactly two parts.
    assertEquals(Arrays.asList("scott", "\"My.Tab\""), DBUtils.parseSQLIdentifiers("scott.\"My.Tab\"", '.'));
    // Each of these is rejected: an empty part, a leading space, a trailing separator and three
    // parts.
    for(String bad: new String[] {"a..b", " a", "a.", "a.b.c"}) {
      try {
        DBUtils.splitTableName(bad);
        fail(bad);
      } catch(ParseException expected) { }
    }
    assertArrayEquals(new String[] {"SCOTT", "EMP"}, DBUtils.splitTableName("scott.emp"));
    // A bare table name gives null as its schema part.
    assertArrayEquals(new String[] {null, "EMP"}, DBUtils.splitTableName("emp"));
    assertArrayEquals(new String[] {"My", "Tab"}, DBUtils.splitTableName("\"My\".\"Tab\""));
    // Quotes are stripped and the case is kept; an unquoted name is upper-cased.
    assertEquals("Mixed", DBUtils.normalizeSQLName("\"Mixed\""));
    assertEquals("EMP", DBUtils.normalizeSQLName("emp"));
  }

  @Test
  public void connections() throws SQLException
  {
    try(Connection conn = connect()) {
      // Connections from the builder come back with auto-commit off.
      assertFalse(conn.getAutoCommit());
    }
    String path = dir.getPath();
    // There is no user or URL here. MYDB resolves through tnsnames.ora in the given directory, and
    // the credentials come from wallet.properties there.
    try(Connection conn = new Builder(null, null, "MYDB", path, path).getConnection()) {
      assertFalse(conn.isClosed());
    }
    // The three builders have a non-thin URL, no user with no wallet, and a user with neither URL
    // nor TNS entry. Each is refused with IllegalArgumentException, not with the data source's
    // SQLException.
    for(Builder bad: new Builder[] {new Builder("scott", "jdbc:h2:mem:x", null, null, null),
                                    new Builder(null, url, null, null, null),
                                    new Builder("scott", null, null, null, null)}) {
      try {
        bad.getConnection();
        fail();
      } catch(IllegalArgumentException expected) { }
    }
  }

  @Test
  public void hadoopConnectionBuilderReadsSettingsByFlag()
  {
    // The constructor flag chooses whether the TNS admin and wallet location come from the cluster
    // getters or the client getters.
    for(boolean isCluster: new boolean[] {true, false}) {
      DBUtils.HadoopConnectionBuilder b = new DBUtils.HadoopConnectionBuilder(isCluster) {
        protected String getUser() { return null; }
        protected String getPassword() { return null; }
        protected String getUrl() { return null; }
        protected String getTNSEntry() { return null; }
        protected String getClientTNSAdmin() { return "clientTNS"; }
        protected String getClientWalletLocation() { return "clientWallet"; }
        protected String getClusterTNSAdmin() { return "clusterTNS"; }
        protected String getClusterWalletLocation() { return "clusterWallet"; }
      };
      String side = isCluster ? "cluster" : "client";
      assertEquals(side + "TNS", b.getTNSAdmin());
      assertEquals(side + "Wallet", b.getWalletLocation());
    }
  }

  @Test
  public void tableChecks() throws SQLException, ParseException
  {
    try(Connection conn = connect()) {
      // Splitting gives [SCOTT, Mixed], which matches the table created with a quoted name.
      String[] names = DBUtils.splitTableName("scott.\"Mixed\"");
      assertTrue(DBUtils.checkTableName(conn, names[0], names[1]));
      assertTrue(DBUtils.checkTableName(conn, "SCOTT", "EMP"));
      assertFalse(DBUtils.checkTableName(conn, "SCOTT", "NOPE"));
      assertTrue(DBUtils.checkTableColumns(conn, "SCOTT", "EMP", Arrays.asList("EMPNO", "ENAME")));
      assertFalse(DBUtils.checkTableColumns(conn, "SCOTT", "EMP", Arrays.asList("EMPNO", "NOPE")));
      // An empty column list counts as satisfied.
      assertTrue(DBUtils.checkTableColumns(conn, "SCOTT", "EMP", Collections.<String>emptyList()));
    }
  }

  @Test
  public void alterSessionTimezone() throws SQLException
  {
    try(Connection conn = connect(); Statement st = conn.createStatement()) {
      DBUtils.alterSessionTimezone(conn, TimeZone.getTimeZone("GMT+08:00"));
      // Reads the zone back from the database's own settings, which proves the session itself
      // changed and not just a client-side value.
      ResultSet rs = st.executeQuery(
        "SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'TIME ZONE'");
      rs.next();
      assertEquals("GMT+08:00", rs.getString(1));
      try {
        // A null connection is refused before any database call.
        DBUtils.alterSessionTimezone(null, TimeZone.getDefault());
        fail();
      } catch(IllegalArgumentException expected) { }
      try {
        // The database refuses this zone id. The SQLException names the zone in its message and
        // keeps the database's error as its cause.
        DBUtils.alterSessionTimezone(conn, new SimpleTimeZone(0, "Nowhere/Zone"));
        fail();
      } catch(SQLException ex) {
        assertEquals("Could not set session time zone: Nowhere/Zone", ex.getMessage());
        assertNotNull(ex.getCause());
      }
    }
  }

  /**
   * Runs DBUtils.main in a child JVM with the test classpath and with both directory properties
   * set to the temporary folder, and returns "exitCode: output". Stderr is merged into stdout. All
   * output is read before waitFor, so a full pipe cannot stall the child.
   */
  static String runMain(String... args) throws Exception
  {
    String path = dir.getPath();
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-cp", System.getProperty("java.class.path"), "-Doracle.net.tns_admin=" + path,
      "-Doracle.net.wallet_location=" + path, "oracle.hadoop.utils.DBUtils");
    pb.command().addAll(Arrays.asList(args));
    Process p = pb.redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return p.waitFor() + ": " + out;
  }

  @Test
  public void connectivityCheck() throws Exception
  {
    assertTrue(runMain().startsWith("1: Usage: <dbURL> [<dbUser>]"));
    // (?s) lets .* span the lines printed before the result; a success exits with 0.
    assertTrue(runMain("jdbc:oracle:thin:@MYDB").matches("(?s)0: .*JDBC connection succeeded.\\s*"));
    // With a wrong password in the wallet, the same alias must fail and exit with 1.
    writeWallet("scott/wrong");
    try {
      assertTrue(runMain("jdbc:oracle:thin:@MYDB").matches("(?s)1: .*JDBC connection failed.*"));
    } finally {
      // The correct wallet is restored even if the assertion fails, because other tests connect
      // through MYDB as well.
      writeWallet("scott/tiger");
    }
  }
}
