/*
 * Tests the Hive helpers against the embedded metastore from HiveTestSupport: table t (a int, b
 * string) partitioned by p with partitions x and y, and the transactional table tx. setUp shares
 * one conf, one metastore client and the metastore form of t across the tests. Tests that change
 * settings take their own copy from HiveTestSupport.hiveConf, which returns a new HiveConf on
 * every call, so their changes do not reach the other tests. The applyFilter tests check partition
 * pruning, the residual predicate, what is pushed into the JobConf, refused query forms and locks
 * held until cleanup.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.lockmgr.EmbeddedLockManager;
import org.apache.hadoop.hive.ql.lockmgr.HiveTxnManager;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.metadata.VirtualColumn;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPGreaterThan;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hive.common.util.ShutdownHookManager;
import org.junit.BeforeClass;
import org.junit.Test;

public class HiveUtilsTest
{
  static HiveConf conf;
  static HiveMetaStoreClient client;
  static Table t;
  /**
   * An int reference to the data column a of table t, not to a partition or virtual column.
   */
  static final ExprNodeDesc COLUMN = new ExprNodeColumnDesc(TypeInfoFactory.intTypeInfo, "a", "t", false);

  /** Keeps the last lock manager that Hive made, so that a test can see its locks. */
  public static class LockManager extends EmbeddedLockManager
  {
    /**
     * Static because Hive creates the lock manager itself by class name, so the test can reach the
     * instance only through this field.
     */
    static LockManager last;

    public LockManager()
    {
      last = this;
    }
  }

  @BeforeClass
  public static void setUp() throws Exception
  {
    conf = HiveTestSupport.hiveConf();
    client = HiveUtils.newHiveMetaStoreClient(conf);
    t = client.getTable("default", "t");
  }

  /**
   * Flattens and sorts the partition values, so the metastore's return order does not matter.
   * Partitions x and y give "[x, y]".
   */
  static String values(Collection<Partition> partitions)
  {
    List<String> values = new ArrayList<String>();
    for(Partition p: partitions)
      values.addAll(p.getValues());
    Collections.sort(values);
    return values.toString();
  }

  /**
   * Builds the boolean expression a > 1.
   */
  static ExprNodeDesc greaterThanOne() throws Exception
  {
    return ExprNodeGenericFuncDesc.newInstance(new GenericUDFOPGreaterThan(),
      new ArrayList<ExprNodeDesc>(Arrays.asList(COLUMN, new ExprNodeConstantDesc(1))));
  }

  /**
   * Wraps the metastore Table in the ql Table that HiveUtils.applyFilter takes, and passes no
   * virtual columns.
   */
  static ExprNodeDesc applyFilter(HiveConf c, String predicate, JobConf jc, Collection<Partition> partitions,
                                  MutableObject<Runnable> cleanup) throws HiveException
  {
    return HiveUtils.applyFilter(c, new org.apache.hadoop.hive.ql.metadata.Table(t), null, predicate,
      true, Collections.<VirtualColumn>emptyList(), jc, partitions, cleanup);
  }

  @Test
  public void setupSession() throws Exception
  {
    // Detaching first makes the assertion prove that setupSession itself attached a session.
    SessionState.detachSession();
    HiveUtils.setupSession(HiveTestSupport.hiveConf());
    assertNotNull(SessionState.get());
  }

  @Test
  public void metaStoreClient() throws Exception
  {
    assertTrue(HiveUtils.newHiveMetaStoreClient(conf).tableExists("default", "t"));
  }

  @Test
  public void defaultPartitionName()
  {
    Configuration c = new Configuration(false);
    // With nothing set, Hive's default partition name is returned; once the key is set, its value
    // is used instead.
    assertEquals("__HIVE_DEFAULT_PARTITION__", HiveUtils.getHiveDefaultPartitionName(c));
    c.set("hive.exec.default.partition.name", "none");
    assertEquals("none", HiveUtils.getHiveDefaultPartitionName(c));
  }

  @Test
  public void getPartitions() throws Exception
  {
    // With no predicate every partition is returned, and no client is passed here. With p='x',
    // only x is kept.
    assertEquals("[x, y]", values(HiveUtils.getPartitions(null, conf, t, null)));
    assertEquals("[x]", values(HiveUtils.getPartitions(client, conf, t, "p='x'")));
  }

  @Test
  public void pushProjections()
  {
    Configuration c = new Configuration(false);
    // A null projection writes nothing into the configuration.
    HiveUtils.pushProjections(c, t.getSd(), null);
    assertNull(c.get("columns"));
    // "B" matches column b regardless of case, at index 1, so the ids are "1" and the names "b".
    // The full column list and types come from the storage descriptor.
    HiveUtils.pushProjections(c, t.getSd(), "B");
    assertEquals("1", c.get("hive.io.file.readcolumn.ids"));
    assertEquals("b", c.get("hive.io.file.readcolumn.names"));
    assertEquals("a,b", c.get("columns"));
    assertEquals("int,string", c.get("columns.types"));
    assertFalse(c.getBoolean("hive.io.file.read.all.columns", true));
    // For these arguments the array form marks all columns as read and leaves columns.types empty.
    HiveUtils.pushProjections(c, new String[] {"a", "b"}, null, new String[] {"a", "b"});
    assertTrue(c.getBoolean("hive.io.file.read.all.columns", false));
    assertEquals("", c.get("columns.types"));
  }

  @Test
  public void serialization() throws Exception
  {
    for(ExprNodeDesc expr: new ExprNodeDesc[] {COLUMN, greaterThanOne()}) {
      // Both serialization forms must give back an expression that isSame matches, for a bare
      // column and for a function call.
      assertTrue(expr.isSame(HiveUtils.deserialize(HiveUtils.serialize(expr))));
      assertTrue(expr.isSame(HiveUtils.deserializeExprOld(HiveUtils.serializeExprOld(expr))));
    }
  }

  @Test
  public void exprEvaluator() throws Exception
  {
    org.apache.hadoop.hive.ql.exec.ExprNodeEvaluator<ExprNodeDesc> e =
      HiveUtils.getExprEvaluator(new ExprNodeConstantDesc(5));
    // A constant needs no row, so the evaluator is initialized and evaluated with null.
    e.initialize(null);
    assertEquals("5", String.valueOf(e.evaluate(null)));
  }

  @Test
  public void applyFilter() throws Exception
  {
    JobConf jc = new JobConf(false);
    List<Partition> partitions = new ArrayList<Partition>();
    // The conjunct p='y' is used for pruning and leaves only partition y. The conjunct a > 1 is
    // returned as the residual predicate. The whole predicate is still pushed into the JobConf as
    // text and in serialized form.
    ExprNodeDesc residual = applyFilter(HiveTestSupport.hiveConf(), "a > 1 and p='y'", jc, partitions, null);
    assertEquals("(a > 1)", residual.getExprString());
    assertEquals("[y]", values(partitions));
    assertEquals("((a > 1) and (p = 'y'))", jc.get("hive.io.filter.text"));
    assertNotNull(jc.get("hive.io.filter.expr.serialized"));
    assertEquals("a,b", jc.get("hive.io.file.readcolumn.names"));
  }

  @Test
  public void applyFilterKeepsExplicitIndexFilterOption() throws Exception
  {
    HiveConf c = HiveTestSupport.hiveConf();
    // When index filtering is explicitly switched off, applyFilter keeps that setting, so no
    // filter text reaches the JobConf.
    c.setBoolVar(HiveConf.ConfVars.HIVEOPTINDEXFILTER, false);
    JobConf jc = new JobConf(false);
    applyFilter(c, "a > 1", jc, new ArrayList<Partition>(), null);
    assertNull(jc.get("hive.io.filter.text"));
  }

  @Test
  public void applyFilterRefusesQueryForms() throws Exception
  {
    // An ORDER BY and a virtual column are each refused, with these exact messages.
    String[][] refused = {{"a > 1 order by a", "Order By not allowed"},
                          {"INPUT__FILE__NAME = 'f'", "Virtual columns not supported"}};
    for(String[] predicateAndMessage: refused) {
      try {
        applyFilter(HiveTestSupport.hiveConf(), predicateAndMessage[0], new JobConf(false),
                    new ArrayList<Partition>(), null);
        fail(predicateAndMessage[0]);
      } catch(HiveException ex) {
        assertEquals(predicateAndMessage[1], ex.getMessage());
      }
    }
  }

  @Test
  public void applyFilterKeepsLocksUntilCleanup() throws Exception
  {
    HiveConf c = HiveTestSupport.hiveConf();
    // Makes Hive create LockManager, so LockManager.last holds the instance that took the locks.
    c.set("hive.lock.manager", LockManager.class.getName());
    MutableObject<Runnable> cleanup = new MutableObject<Runnable>();
    applyFilter(c, "p='x'", new JobConf(false), new ArrayList<Partition>(), cleanup);
    // The locks are still held after applyFilter returns; only running the cleanup it handed back
    // releases them.
    assertFalse(LockManager.last.getLocks(false, false).isEmpty());
    cleanup.getValue().run();
    assertTrue(LockManager.last.getLocks(false, false).isEmpty());
  }

  @Test
  public void removeShutDownHookAndRun()
  {
    AtomicInteger runs = new AtomicInteger();
    Runnable hook = runs::incrementAndGet;
    ShutdownHookManager.addShutdownHook(hook, 0);
    // The hook and the other runnable each run once, which gives a count of 2, and the hook is no
    // longer registered.
    HiveUtils.removeShutDownHookAndRun(hook, null, runs::incrementAndGet);
    assertEquals(2, runs.get());
    assertFalse(ShutdownHookManager.hasShutdownHook(hook));
  }

  @Test
  public void checkType() throws Exception
  {
    // A boolean expression and a null expression both pass; the int column does not match
    // "boolean" and throws.
    HiveUtils.checkType(greaterThanOne(), "boolean");
    HiveUtils.checkType(null, "boolean");
    try {
      HiveUtils.checkType(COLUMN, "boolean");
      fail();
    } catch(HiveException expected) { }
  }

  @Test
  public void transactionalTables() throws Exception
  {
    // tx is bucketed, stored as ORC and marked transactional, so it is a full ACID table and not
    // insert-only. The plain table t is neither.
    org.apache.hadoop.hive.ql.metadata.Table tx =
      new org.apache.hadoop.hive.ql.metadata.Table(client.getTable("default", "tx"));
    org.apache.hadoop.hive.ql.metadata.Table plain = new org.apache.hadoop.hive.ql.metadata.Table(t);
    assertTrue(HiveUtils.isTransactionalTable(tx));
    assertTrue(HiveUtils.isFullAcidTable(tx.getTTable()));
    assertFalse(HiveUtils.isTransactionalTable(plain));
    assertFalse(HiveUtils.isFullAcidTable(plain));
    assertFalse(HiveUtils.isInsertOnlyTable(tx));
  }

  @Test
  public void copyDelta()
  {
    // Before and dest start equal. After changes "changed" to 2, drops "removed" and keeps "same",
    // and dest must come out with the same three outcomes.
    Configuration before = new Configuration(false), after = new Configuration(false);
    Configuration dest = new Configuration(false);
    for(Configuration c: new Configuration[] {before, dest}) {
      c.set("changed", "1");
      c.set("removed", "1");
      c.set("same", "1");
    }
    after.set("changed", "2");
    after.set("same", "1");
    HiveUtils.copyDelta(after, before, dest);
    assertEquals("2", dest.get("changed"));
    assertNull(dest.get("removed"));
    assertEquals("1", dest.get("same"));
  }

  @Test
  public void heartBeater() throws Exception
  {
    AtomicInteger beats = new AtomicInteger();
    // The proxy transaction manager counts heartbeat calls and returns null for everything else.
    HiveTxnManager txnMgr = (HiveTxnManager)Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {HiveTxnManager.class}, (proxy, method, args) -> {
        if(method.getName().equals("heartbeat"))
          beats.incrementAndGet();
        return null;
      });
    Configuration c = new Configuration(false);
    c.set("hive.txn.timeout", "200ms");
    Runnable stopper = HiveUtils.startExplicitHeartBeater(txnMgr, c);
    // Polls up to 100 times at 50 ms, so the test waits at most about five seconds for two
    // heartbeats.
    for(int i = 0; i < 100 && beats.get() < 2; ++i)
      Thread.sleep(50);
    stopper.run();
    int stopped = beats.get();
    assertTrue(stopped >= 2);
    // Waits 500 ms after stopping, more than twice the 200 ms timeout, to show that no beat
    // arrives once the stopper has run.
    Thread.sleep(500);
    assertEquals(stopped, beats.get());
  }
}
