package oracle.hadoop.utils;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Driver;

/**
 * Embedded Hive with its metastore in Derby under target/, made once for all the Hive tests:
 * table t (a int, b string) partitioned by (p string) with partitions x and y, and the
 * transactional table tx.
 */
final class HiveTestSupport
{
  private static HiveConf conf;

  /** @return a new HiveConf for the embedded Hive, made on first use */
  static synchronized HiveConf hiveConf() throws Exception
  {
    if(conf == null) {
      // DataNucleus 3.2 under the Hive 1.2 metastore reads java.version as "1.x".
      System.setProperty("java.version", "1.8");
      File dir = new File("target/hive").getAbsoluteFile();
      FileUtil.fullyDelete(dir);
      System.setProperty("derby.stream.error.file", dir + ".derby.log");
      HiveConf c = HiveUtils.newHiveConf(new Configuration());
      c.set("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + dir + "/metastore_db;create=true");
      c.set("datanucleus.autoCreateSchema", "true");
      c.set("hive.metastore.schema.verification", "false");
      c.set("hive.metastore.uris", "");
      c.set("hive.metastore.warehouse.dir", dir + "/warehouse");
      c.set("hive.exec.scratchdir", dir + "/scratch");
      c.set("hive.exec.local.scratchdir", dir + "/local");
      c.set("hive.downloaded.resources.dir", dir + "/resources");
      c.set("hive.querylog.location", dir + "/log");
      c.set("hive.support.concurrency", "true");
      c.set("hive.lock.manager", "org.apache.hadoop.hive.ql.lockmgr.EmbeddedLockManager");
      HiveUtils.setupSession(c);
      Driver driver = new Driver(c);
      for(String sql: new String[] {
            "create table t (a int, b string) partitioned by (p string)",
            "alter table t add partition (p='x') partition (p='y')",
            "create table tx (a int) clustered by (a) into 2 buckets stored as orc " +
            "tblproperties ('transactional'='true')"}) {
        if(driver.run(sql).getResponseCode() != 0)
          throw new IllegalStateException(sql + ": " + driver.getErrorMsg());
      }
      driver.destroy();
      conf = c;
    }
    return new HiveConf(conf);
  }
}
