/*
 * Runs the utilities from start to finish, first against a SQL database and then against an
 * embedded Hive metastore. An anonymous ConnectionBuilder supplies a user, a password and a thin
 * URL, and leaves the TNS entry, TNS admin and wallet null. Over that connection the code creates
 * a schema and table if absent, then checks both with the parts from splitTableName. The second
 * half points a HiveConf at a Derby metastore under target/example-hive and starts a session
 * before a Driver creates a partitioned table with two partitions. It then prunes that table's
 * partitions with a predicate through the metastore client.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.utils.HiveUtils;

/**
 * The library as its callers use it: a table checked in the stand-in database on localhost:1521,
 * and the partitions of a Hive table pruned by a predicate in an embedded metastore.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    // Unquoted parts are upper-cased, so this prints [SCOTT, EMP], and those parts match the
    // unquoted names created below.
    String[] names = DBUtils.splitTableName("scott.emp");
    System.out.println("scott.emp splits into " + Arrays.toString(names));
    // With the TNS entry and wallet null, the connection is made from the URL and the given user
    // and password.
    DBUtils.ConnectionBuilder builder = new DBUtils.ConnectionBuilder() {
      protected String getUser() { return "scott"; }
      protected String getPassword() { return "tiger"; }
      protected String getUrl() { return "jdbc:oracle:thin:@//localhost:1521/ORCL"; }
      protected String getTNSEntry() { return null; }
      protected String getTNSAdmin() { return null; }
      protected String getWalletLocation() { return null; }
    };
    try(Connection conn = builder.getConnection(); Statement st = conn.createStatement()) {
      // IF NOT EXISTS lets the example run again against the same database.
      st.execute("CREATE SCHEMA IF NOT EXISTS SCOTT");
      st.execute("CREATE TABLE IF NOT EXISTS SCOTT.EMP (EMPNO INT, ENAME VARCHAR(10))");
      System.out.println("table exists: " + DBUtils.checkTableName(conn, names[0], names[1]));
      // This is true only when every listed column exists on the table.
      System.out.println("columns EMPNO, ENAME exist: " + DBUtils.checkTableColumns(conn, names[0],
                         names[1], Arrays.asList("EMPNO", "ENAME")));
    }

    // The console appender at ERROR level keeps Hive and DataNucleus startup output down to
    // errors.
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.ERROR);
    // DataNucleus 3.2 under the Hive 1.2 metastore reads java.version as "1.x".
    System.setProperty("java.version", "1.8");
    String dir = new File("target/example-hive").getAbsolutePath();
    // Derby's log goes beside the example directory, not into the working directory.
    System.setProperty("derby.stream.error.file", dir + ".derby.log");
    HiveConf conf = HiveUtils.newHiveConf(new Configuration());
    // create=true makes the Derby database on first use, and autoCreateSchema builds the metastore
    // tables inside it.
    conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + dir + "/metastore_db;create=true");
    conf.set("datanucleus.autoCreateSchema", "true");
    conf.set("hive.metastore.schema.verification", "false");
    conf.set("hive.metastore.warehouse.dir", dir + "/warehouse");
    conf.set("hive.exec.scratchdir", dir + "/scratch");
    conf.set("hive.exec.local.scratchdir", dir + "/local");
    // The session must exist before the Driver is built, because Driver runs its statements in the
    // current SessionState.
    HiveUtils.setupSession(conf);
    Driver driver = new Driver(conf);
    driver.run("create table if not exists sales (amount int) partitioned by (region string)");
    driver.run("alter table sales add if not exists partition (region='east') partition (region='west')");
    // The client uses the same conf, so it reads the Derby metastore that the Driver just wrote.
    HiveMetaStoreClient client = HiveUtils.newHiveMetaStoreClient(conf);
    // Only the partition matching region='west' comes back; east is pruned by the metastore.
    for(Partition p: HiveUtils.getPartitions(client, conf, client.getTable("default", "sales"),
                                             "region='west'")) {
      // getValues lists the partition column values, here [west].
      System.out.println("kept for region='west': " + p.getValues());
    }
  }
}
