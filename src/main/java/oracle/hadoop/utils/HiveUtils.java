/*
 * Wraps Hive and metastore calls whose signatures differ between Hive releases, picking an
 * alternative at run time through reflection or by catching linkage errors. The central path is
 * applyFilter. It starts a Hive session and Driver and compiles a select with the caller's
 * predicate against one table. It checks that the plan is a single table scan, then from that plan
 * collects the matching partitions and pushes the filter, projection, transactional flags and
 * valid write ids into a JobConf, returning the predicate still to be applied row by row. Locks
 * taken for that query are either released at once or kept until a cleanup Runnable runs, backed
 * by shutdown hooks and a heartbeat thread. Other helpers serialize expressions, build metastore
 * clients and classify transactional tables.
 */
package oracle.hadoop.utils;

import com.google.common.collect.Iterables;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.common.ValidTxnList;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.conf.LoopingByteArrayInputStream;
import org.apache.hadoop.hive.metastore.HiveMetaHookLoader;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.Context;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.QueryPlan;
import org.apache.hadoop.hive.ql.QueryProperties;
import org.apache.hadoop.hive.ql.exec.ExprNodeEvaluator;
import org.apache.hadoop.hive.ql.exec.ExprNodeEvaluatorFactory;
import org.apache.hadoop.hive.ql.exec.FilterOperator;
import org.apache.hadoop.hive.ql.exec.Heartbeater;
import org.apache.hadoop.hive.ql.exec.TableScanOperator;
import org.apache.hadoop.hive.ql.exec.Task;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.hooks.ReadEntity;
import org.apache.hadoop.hive.ql.io.AcidUtils;
import org.apache.hadoop.hive.ql.io.HiveInputFormat;
import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.lockmgr.HiveLock;
import org.apache.hadoop.hive.ql.lockmgr.HiveLockManager;
import org.apache.hadoop.hive.ql.lockmgr.HiveTxnManager;
import org.apache.hadoop.hive.ql.lockmgr.LockException;
import org.apache.hadoop.hive.ql.lockmgr.TxnManagerFactory;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.ql.metadata.VirtualColumn;
import org.apache.hadoop.hive.ql.optimizer.ppr.PartitionPruner;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.plan.FilterDesc;
import org.apache.hadoop.hive.ql.plan.MapWork;
import org.apache.hadoop.hive.ql.plan.TableScanDesc;
import org.apache.hadoop.hive.ql.plan.api.Query;
import org.apache.hadoop.hive.ql.plan.api.Stage;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFCoalesce;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.StringUtils;
import org.apache.hive.common.util.ShutdownHookManager;
import org.apache.thrift.TException;

/**
 * The class HiveUtils encapsulates Hive API that differs between different versions
 */
public class HiveUtils
{
  /**
   * Shared logger for every helper; most diagnostics are debug-level and guarded by isDebugEnabled
   * so plans and configurations are only rendered to strings when debugging.
   */
  static Log LOG = LogFactory.getLog(HiveUtils.class.getName());

  /**
   * Create new HiveConf
   * @param conf base configuration
   * @return new HiveConf
   */
  public static HiveConf newHiveConf(Configuration conf)
  {
    @SuppressWarnings("deprecation")
    HiveConf hiveConf = new HiveConf(conf, SessionState.class);
    return hiveConf;
  }

  /**
   * Setup Hive session.
   * @param hconf Hive configuration.
   */
  public static void setupSession(HiveConf hconf)
  {
    // SessionState.start binds this silent, non-verbose session to the current thread, so later
    // SessionState.get() calls on the same thread, such as those in applyFilter and acquireLocks,
    // see it.
    SessionState session = new SessionState(hconf);
    session.setIsSilent(true);
    session.setIsVerbose(false);
    SessionState.start(session);
  }

  /**
   * Builds a metastore client. It prefers the (Configuration, HiveMetaHookLoader) constructor
   * found by reflection and falls back to the single-argument constructor when that constructor is
   * absent or cannot be used.
   */
  public static HiveMetaStoreClient newHiveMetaStoreClient(HiveConf hConf)
    throws MetaException
  {
    // Logs the jar the client class was loaded from, which shows which Hive build is on the
    // classpath.
    if(LOG.isDebugEnabled()) {
      LOG.debug("HiveMetaStoreClient class comes from " + MiscUtils.getJarAsFile(HiveMetaStoreClient.class));
    }
    try {
      if(LOG.isDebugEnabled()) {
        for(Constructor c: HiveMetaStoreClient.class.getConstructors()) {
          LOG.debug("Available constructor: " + c);
        }
      }
      // A null hook loader is passed, so the client is created without a meta hook loader.
      @SuppressWarnings("deprecation")
          Constructor<HiveMetaStoreClient> c
          = HiveMetaStoreClient.class.getConstructor(Configuration.class, HiveMetaHookLoader.class);
      return c.newInstance(hConf, null);
    } catch(NoSuchMethodException|SecurityException|IllegalAccessException|InstantiationException e) {
      // fall back to the single-argument constructor
    } catch(InvocationTargetException ex) {
      // A MetaException thrown inside the constructor is unwrapped and rethrown as is. Any other
      // cause is only logged, and control reaches the single-argument constructor below.
      LOG.info("problem while calling the new API", ex);
      Throwable cause = ex.getCause();
      if(null != cause) {
        if(cause instanceof MetaException) {
          throw (MetaException)cause;
        }
      }
    }
    // Reached when the two-argument constructor is missing or inaccessible, or when it failed with
    // something other than a MetaException.
    return new HiveMetaStoreClient(hConf);
  }

  /**
   * Returns the configured name of the partition Hive uses for null or empty partition key values.
   */
  public static String getHiveDefaultPartitionName(Configuration conf)
  {
    return HiveConf.getVar(conf, HiveConf.ConfVars.DEFAULTPARTITIONNAME);
  }

  /**
   * Lists a table's partitions. With no filter, the metastore is asked for all of them. With a
   * HiveQL filter, the filter is compiled as a query through filterPartitionsWithPredicate, with
   * variable substitution disabled. The result is never null.
   */
  public static Collection<Partition> getPartitions(HiveMetaStoreClient client,
                                                    HiveConf hConf,
                                                    Table table,
                                                    String hiveQlFilter)
    throws MetaException,
           TException,
           HiveException
  {
    Collection<Partition> partitions;
    if(null == hiveQlFilter) {
      // A client is created only when one is needed and none was passed in; it is not closed here.
      if(null == client) {
        client = newHiveMetaStoreClient(hConf);
      }
      // A maximum of -1 asks the metastore for every partition without a limit.
      partitions = client.listPartitions(table.getDbName(),
                                         table.getTableName(),
                                         (short)-1);
    } else {
      partitions = filterPartitionsWithPredicate(hConf, table, hiveQlFilter, true);
    }
    // Callers can iterate the result without a null check.
    if(null == partitions) {
      partitions = Collections.emptyList();
    }
    return partitions;
  }

  /**
   * Compiles the predicate against the table and returns the partitions the query plan reads. All
   * columns are selected, no virtual columns are allowed, and the JobConf filled in along the way
   * is discarded. Because no cleanup wrapper is passed, any locks are released before this
   * returns.
   */
  public static Collection<Partition> filterPartitionsWithPredicate(HiveConf hconf,
                                                                   Table table,
                                                                   String hiveQlPredicate,
                                                                   boolean disableVarSubst)
    throws HiveException
  {
    List<Partition> partList = new LinkedList<Partition>();
    // The residual predicate returned by applyFilter is ignored here; only the partitions
    // collected into partList matter.
    applyFilter(hconf, new org.apache.hadoop.hive.ql.metadata.Table(table),
                (String[])null, hiveQlPredicate, disableVarSubst,
                Collections.<VirtualColumn>emptyList(), new JobConf(), partList,
                null);
    return partList;
  }

  /**
   * Setup projections based on referenced fields.
   * @param conf Hadoop configuration object.
   * @param sd Storage descriptor.
   * @param hiveReferencedFields a comma separated list.
   */
  public static void pushProjections(Configuration conf, StorageDescriptor sd, String hiveReferencedFields)
  {
    // A null list leaves the configuration untouched, unlike an empty string, which pushes an
    // empty projection.
    if(null == hiveReferencedFields) {
      return;
    }
    // getStrings would give null for an empty list; no referenced field is an empty projection
    String[] hiveReferencedFieldsNames
      = StringUtils.getStringCollection(hiveReferencedFields).toArray(StringUtils.emptyStringArray);
    // The table's full column list and types come from the storage descriptor so that column
    // positions match the table layout.
    pushProjections(conf, getFieldNames(sd), getFieldTypes(sd), hiveReferencedFieldsNames);
  }

  /**
   * Copies column names in storage-descriptor order, so index i in the result is the column id
   * used by the projection settings.
   */
  private static String[] getFieldNames(StorageDescriptor sd)
  {
    List<FieldSchema> hiveCols = sd.getCols();
    String[] hiveColNames = new String[hiveCols.size()];
    {
      int colIdx = 0;
      for(FieldSchema fs: hiveCols) {
        hiveColNames[colIdx++] = fs.getName();
      }
    }
    return hiveColNames;
  }

  /**
   * Same order as getFieldNames, so names and types line up index by index.
   */
  private static String[] getFieldTypes(StorageDescriptor sd)
  {
    List<FieldSchema> hiveCols = sd.getCols();
    String[] hiveColTypes = new String[hiveCols.size()];
    {
      int colIdx = 0;
      for(FieldSchema fs: hiveCols) {
        hiveColTypes[colIdx++] = fs.getType();
      }
    }
    return hiveColTypes;
  }

  /**
   * Setup projections based on referenced fields.
   * @param conf Hadoop configuration object.
   * @param hiveFieldNames Full list of Hive columns.
   * @param hiveFieldTypes Full list of Hive filed types.
   * @param hiveReferencedFieldsNames Referenced fields.
   */
  public static void pushProjections(Configuration conf,
                                     String[] hiveFieldNames,
                                     String[] hiveFieldTypes,
                                     String[] hiveReferencedFieldsNames)
  {
    // Referenced names are lowercased and collected into a set, so repeated names collapse into
    // one entry.
    Set<String> hiveReferencedFieldsNamesSet = new HashSet<String>();
    {
      for(String hc: hiveReferencedFieldsNames) {
        hiveReferencedFieldsNamesSet.add(hc.toLowerCase());
      }
    }
    List<String> colsIDs = new ArrayList<String>(hiveReferencedFieldsNamesSet.size());
    List<String> colsNames = new ArrayList<String>(hiveReferencedFieldsNamesSet.size());
    // Walks the table columns in table order, so ids come out ascending whatever the order of the
    // referenced list. For example, with columns [id, name, ts] and referenced {name, id}, the ids
    // are ["0","1"] and the names are ["id","name"].
    for(int fieldInx = 0; fieldInx < hiveFieldNames.length; fieldInx++) {
      String fieldName = hiveFieldNames[fieldInx];
      if(hiveReferencedFieldsNamesSet.contains(fieldName)) {
        colsIDs.add(""+fieldInx);
        colsNames.add(fieldName);
      }
    }
    pushProjections(conf, hiveFieldNames, hiveFieldTypes, colsNames, colsIDs);
  }

  /**
   * Writes the projection keys that Hive readers consult: the read-all flag, the column ids, all
   * column names and types, and the referenced names. Each list is joined into one comma-separated
   * string.
   */
  private static void pushProjections(Configuration conf,
                                      String[] hiveFieldNames,
                                      String[] hiveFieldTypes,
                                      List<String> referencedColsNames,
                                      List<String> referencedColsIDs)
  {
    int referencedColCount = referencedColsNames.size();
    // Ids and names are parallel lists; a different length would make the two configuration keys
    // disagree about which columns are read.
    if(referencedColsIDs.size() != referencedColCount) {
      throw new IllegalStateException("List size mismatch: " + referencedColCount + " " + referencedColsIDs.size());
    }
    // The read-all flag is true only when the number of referenced columns equals the table's
    // column count; with three columns and two referenced it is false.
    conf.setBoolean("hive.io.file.read.all.columns", referencedColCount == hiveFieldNames.length);
    conf.set("hive.io.file.readcolumn.ids",
             StringUtils.arrayToString(referencedColsIDs.toArray(new String[referencedColCount]))
             );
    conf.set("columns", StringUtils.arrayToString(hiveFieldNames));
    // With no types known, columns.types is set to an empty string rather than left at any earlier
    // value.
    if(null != hiveFieldTypes) {
      conf.set("columns.types", StringUtils.arrayToString(hiveFieldTypes));
    } else {
      conf.set("columns.types", "");
    }
    conf.set("hive.io.file.readcolumn.names",
             StringUtils.arrayToString(referencedColsNames.toArray(new String[referencedColCount]))
             );
  }

  /**
   * Converts each element with string concatenation, so a null element becomes the text "null"
   * instead of raising an error.
   */
  private static List<String> toStringList(List<?> l)
  {
    List<String> out = new ArrayList<String>(l.size());
    for(Object o: l) {
      out.add(""+o);
    }
    return out;
  }

  /**
   * Turns an expression into a string by trying three serializers in turn:
   * SerializationUtilities.serializeExpression, then a reflective
   * Utilities.serializeExpression(ExprNodeDesc), then the direct Utilities call. A null expression
   * gives null.
   */
  public static String serialize(ExprNodeDesc expr)
  {
    if(null == expr) {
      return null;
    }
    try {
      Class<?> serializationUtilsClass
        = Class.forName("org.apache.hadoop.hive.ql.exec.SerializationUtilities");
      Method m = serializationUtilsClass
        .getDeclaredMethod("serializeExpression", ExprNodeGenericFuncDesc.class);
      // The first and last serializers accept only generic function nodes. Any other node, such as
      // a bare column, is wrapped in a one-argument coalesce of the same type, and deserialize
      // strips that wrapper again.
      if(!(expr instanceof ExprNodeGenericFuncDesc)) {
        List<ExprNodeDesc> children = new ArrayList<ExprNodeDesc>(1);
        children.add(expr);
        expr = new ExprNodeGenericFuncDesc(expr.getTypeInfo(),
                                           new GenericUDFCoalesce(),
                                           children);
      }
      return (String)m.invoke(null, expr);
    } catch(ClassNotFoundException|NoSuchMethodException|IllegalAccessException|InvocationTargetException e) {
      // expect older api
    }
    // This serializer takes any ExprNodeDesc, so the expression is passed unwrapped.
    try {
      Method m = Utilities.class.getDeclaredMethod("serializeExpression",
                                                   ExprNodeDesc.class);
      return (String)m.invoke(null, expr);
    } catch(NoSuchMethodException|IllegalAccessException|InvocationTargetException e1) {
      // fall back for old api
    }
    // Final path, compiled directly against Utilities, with the same coalesce wrapping as the
    // first attempt.
    ExprNodeGenericFuncDesc engfd;
    if(expr instanceof ExprNodeGenericFuncDesc) {
      engfd = (ExprNodeGenericFuncDesc)expr;
    } else {
      List<ExprNodeDesc> children = new ArrayList<ExprNodeDesc>(1);
      children.add(expr);
      engfd = new ExprNodeGenericFuncDesc(expr.getTypeInfo(),
                                          new GenericUDFCoalesce(),
                                          children);
    }
    return Utilities.serializeExpression(engfd);
  }

  /**
   * Reverses serialize through the same three-level fallback. Whenever the decoded root is a
   * coalesce with exactly one child, that child is returned, which removes the wrapper serialize
   * adds. Null input gives null.
   */
  public static ExprNodeDesc deserialize(String s)
  {
    if(null == s) {
      return null;
    }
    try {
      Class<?> serializationUtilsClass
        = Class.forName("org.apache.hadoop.hive.ql.exec.SerializationUtilities");
      Method m = serializationUtilsClass
        .getDeclaredMethod("deserializeExpression", String.class);
      // The decoded root is cast to a generic function node, since that is what the serializer
      // accepts.
      ExprNodeGenericFuncDesc root = (ExprNodeGenericFuncDesc)m.invoke(null, s);
      if(!(root.getGenericUDF() instanceof GenericUDFCoalesce)) {
        return root;
      }
      List<ExprNodeDesc> children = root.getChildren();
      if(children.size() != 1) {
        return root;
      }
      return children.get(0);
    } catch(ClassNotFoundException|NoSuchMethodException|IllegalAccessException|InvocationTargetException e) {
      // expect older api
    }
    // This variant takes a Configuration as well, and null is passed for it.
    try {
      Method m = Utilities.class.getDeclaredMethod("deserializeExpression",
                                                   String.class,
                                                   Configuration.class);
      return (ExprNodeDesc)m.invoke(null, s, null);
    } catch(NoSuchMethodException|IllegalAccessException|InvocationTargetException e1) {
      // fall back for old api
    }
    // Direct call, with the same unwrapping of a single-child coalesce as the first attempt.
    ExprNodeGenericFuncDesc root = Utilities.deserializeExpression(s);
    if(root.getGenericUDF() instanceof GenericUDFCoalesce) {
      List<ExprNodeDesc> children = root.getChildren();
      if(children.size() == 1) {
        return children.get(0);
      }
    }
    return root;
  }

  /**
   * Encodes the expression as XML with java.beans.XMLEncoder and returns it as UTF-8 text.
   */
  public static String serializeExprOld(ExprNodeDesc expr)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Closing the encoder through try-with-resources finishes and flushes the XML document before
    // the buffer is read below.
    try(XMLEncoder encoder = new XMLEncoder(baos);) {
      encoder.writeObject(expr);
    }
    try {
      return baos.toString("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException("UTF-8 support required", ex);
    }
  }

  /**
   * Decodes text produced by serializeExprOld back into an expression with java.beans.XMLDecoder.
   */
  public static ExprNodeDesc deserializeExprOld(String s)
  {
    byte[] bytes;
    try {
      bytes = s.getBytes("UTF-8");
     } catch(UnsupportedEncodingException ex) {
       throw new RuntimeException("UTF-8 support required", ex);
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    // The decoder gets a null owner and a null exception listener; the first object read is cast
    // to ExprNodeDesc.
    try(XMLDecoder decoder = new XMLDecoder(bais, null, null);) {
      return (ExprNodeDesc) decoder.readObject();
    }
  }

  /**
   * Rejects the query when it uses a virtual column that is not in the allowed list. An empty
   * allowed list with any used column gets the general message instead of the per-column one.
   */
  private static void checkVirtualColumns(List<VirtualColumn> usedVirtCols,
                                          List<VirtualColumn> allowedVirtCols)
    throws HiveException
  {
    if(allowedVirtCols.isEmpty() && !usedVirtCols.isEmpty()) {
      throw new HiveException("Virtual columns not supported");
    }
    for(VirtualColumn uvc: usedVirtCols) {
      if(!allowedVirtCols.contains(uvc)) {
        throw new HiveException("Virtual column " + uvc.getName() + " not supported");
      }
    }
  }

  /**
   * Refuses any query shape beyond a plain filtered scan: cluster, distribute, group, sort or
   * order by, joins, windowing and filter subqueries each raise a HiveException.
   */
  private static void checkQueryProperties(QueryProperties qp)
    throws HiveException
  {
    if(qp.hasClusterBy()) {
      throw new HiveException("Cluster By not allowed");
    }
    if(qp.hasDistributeBy()) {
      throw new HiveException("Distribute By not allowed");
    }
    if(qp.hasGroupBy()) {
      throw new HiveException("Group By not allowed");
    }
    if(qp.hasSortBy()) {
      throw new HiveException("Sort By not allowed");
    }
    if(qp.hasOrderBy()) {
      throw new HiveException("Order By not allowed");
    }
    if(qp.hasJoin()) {
      throw new HiveException("Join not allowed");
    }
    // hasWindowing may be missing from the QueryProperties on the classpath; the NoSuchMethodError
    // is swallowed and the check is skipped.
    try {
      if(qp.hasWindowing()) {
        throw new HiveException("windowing not allowed");
      }
    } catch(NoSuchMethodError ex) { }
    // hasFilterWithSubQuery is looked up reflectively and the check is skipped when it is absent.
    // The HiveException thrown inside is not among the caught types, so it still reaches the
    // caller.
    try {
      Method m = QueryProperties.class.getDeclaredMethod("hasFilterWithSubQuery");
      if((Boolean)m.invoke(qp)) {
        throw new HiveException("Subqueries not supported");
      }
    } catch(NoSuchMethodException|IllegalAccessException|InvocationTargetException ex) { }
  }

  /**
   * Builds an evaluator for the expression, such as the residual predicate returned by
   * applyFilter.
   */
  public static ExprNodeEvaluator<ExprNodeDesc> getExprEvaluator(ExprNodeDesc expr)
    throws HiveException
  {
    return ExprNodeEvaluatorFactory.get(expr);
  }

  /**
   * Runs the Driver-based applyFilter inside a new session of its own. Afterwards it either
   * releases the driver, locks and session at once, or, when cleanupWrapper is given and locks
   * were obtained, keeps them and stores a Runnable in cleanupWrapper that releases them. Either
   * way the session is detached from the current thread before returning.
   */
  public static ExprNodeDesc applyFilter(HiveConf hConf,
                                         org.apache.hadoop.hive.ql.metadata.Table mTable,
                                         String[] referencedFields,
                                         String predicate,
                                         boolean disableVarSubst,
                                         List<VirtualColumn> allowedVirtCols,
                                         JobConf jConf,
                                         Collection<Partition> filteredPartitions,
                                         MutableObject<Runnable> cleanupWrapper)
    throws HiveException
  {
    // Forces the MapReduce engine before the session starts, so the session and the compiled plan
    // use it.
    hConf.setVar(HiveConf.ConfVars.HIVE_EXECUTION_ENGINE, "mr");
    setupSession(hConf);
    Driver driver = new Driver(hConf);
    // The NoSuchMethodError is ignored so the same code links against Hive builds where Driver has
    // no init method.
    try {
      driver.init();
    } catch(NoSuchMethodError ex) {
      // Driver.init() is not available in every Hive version
    }
    ExprNodeDesc residualP;
    try {
      residualP = applyFilter(driver,
                              mTable,
                              referencedFields,
                              predicate,
                              disableVarSubst,
                              allowedVirtCols,
                              jConf,
                              filteredPartitions);
    } catch(HiveException|RuntimeException ex) {
      // a refused or failing predicate releases the driver and the session it started
      close(driver);
      driver.destroy();
      try {
        // An IOException from closing the session is attached to the original exception rather
        // than replacing it.
        SessionState.get().close();
      } catch(IOException ioe) {
        ex.addSuppressed(ioe);
      }
      SessionState.detachSession();
      throw ex;
    }
    // Locks are kept until cleanupWrapper runs; without a wrapper everything is released right away
    List<HiveLock> locks = acquireLocks(driver);
    // Holding resources past this call needs both a place to hand back the cleanup and a non-null
    // lock list.
    boolean gotLocks = null != cleanupWrapper && null != locks;
    SessionState ss = SessionState.get();
    // Captures the driver, the locks and this session so cleanup can run later on another thread,
    // such as a shutdown hook, after the session has been detached from this one.
    Runnable closeItAll = 
      () -> {
        // A thread with no current session gets the captured one, so calls that look up
        // SessionState.get() during close still find it.
        if(null == SessionState.get()) {
          SessionState.setCurrentSessionState(ss);
        }
        close(driver);
        driver.destroy();
        try {
          // Each lock taken for the query is released through the session's lock manager; a
          // LockException is only logged so the session is still closed.
          HiveLockManager hlm = ss.getTxnMgr().getLockManager();
          if(null != hlm) {
            if(null != locks) {
              for(HiveLock hl: locks) {
                LOG.info("Unlocking " + hl);
                hlm.unlock(hl);
              }
            }
          }
        } catch (LockException ex) {
          LOG.error(ex);
        }
        // A failure to close the session surfaces as a RuntimeException from whoever runs the
        // cleanup.
        try {
          ss.close();
        } catch (IOException ex) {
          throw new RuntimeException(ex);
        }
      };
    // Kept resources are guarded twice: shutdown hooks release them if the JVM exits first, and
    // the cleanup wrapper lets the caller release them earlier.
    if(gotLocks) {
      // The heartbeater keeps the transaction manager's locks alive while the caller works; it is
      // null when the Heartbeater class is unavailable.
      Runnable heartBeatStopper = startExplicitHeartBeater(ss.getTxnMgr(), hConf);
      if(LOG.isDebugEnabled()) {
        LOG.debug("HeartBeatStopper: " + MiscUtils.objectToString(heartBeatStopper));
      }
      if(null != heartBeatStopper) {
        ShutdownHookManager.addShutdownHook(heartBeatStopper, 0);
        if(LOG.isDebugEnabled()) {
          LOG.debug("ShutdownHook added: " + MiscUtils.objectToString(heartBeatStopper));
        }
      }
      ShutdownHookManager.addShutdownHook(closeItAll, 0);
      if(LOG.isDebugEnabled()) {
        LOG.debug("ShutdownHook added: " + MiscUtils.objectToString(closeItAll));
      }
      // Running the stored Runnable removes both shutdown hooks and then runs them, so the
      // heartbeat is stopped before the driver, locks and session are released.
      cleanupWrapper.setValue(() -> removeShutDownHookAndRun(heartBeatStopper, closeItAll));
      if(LOG.isDebugEnabled()) {
        LOG.debug("CleanupWrapper <- " + MiscUtils.objectToString(cleanupWrapper.getValue()));
      }
    } else {
      // No one can release the locks later, so everything is released now.
      closeItAll.run();
    }
    // Detaching leaves the current thread without a session; closeItAll restores the captured one
    // when it needs it.
    SessionState.detachSession();
    return residualP;
  }

  /**
   * For each non-null hook, unregisters it from ShutdownHookManager and then runs it, so it does
   * not run again at JVM exit. An IllegalStateException from either step is logged and the
   * remaining hooks are still processed; if removal throws, that hook is not run.
   */
  public static void removeShutDownHookAndRun(Runnable ... hooks)
  {
    for(Runnable hook: hooks) {
      if(null == hook) {
        continue;
      }
      try {
        if(LOG.isDebugEnabled()) {
          LOG.debug("Processing ShutDownHook " + MiscUtils.objectToString(hook));
        }
        boolean res = ShutdownHookManager.removeShutdownHook(hook);
        LOG.debug("ShutDownHook removed: " + res);
        hook.run();
      } catch(IllegalStateException ex) {
        LOG.info(ex);
      }
    }
  }

  /**
   * Calls Driver.close reflectively so the code links whatever return type close has. Lookup
   * failures and exceptions thrown by close are rethrown unchecked, with the original exception as
   * the cause.
   */
  private static void close(Driver driver)
  {
    try {
      Method m = Driver.class.getDeclaredMethod("close");
      m.invoke(driver);
    } catch(NoSuchMethodException|IllegalAccessException ex) {
      throw new RuntimeException(ex);
    } catch (InvocationTargetException ex) {
      throw new RuntimeException(ex.getTargetException());
    }
  }

  /**
   * Asks the session's transaction manager to lock what the compiled plan reads, for the session's
   * user, and returns the locks recorded in the driver's context. On IOException or HiveException
   * it logs and returns an empty list, so callers still clean up normally.
   */
  private static List<HiveLock> acquireLocks(Driver driver)
  {
    try {
      String user = SessionState.get().getConf().getUser();
      LOG.debug("driver->userFromUGI=" + user);
      Context ctx = getContext(driver);
      LOG.debug("Acquiring locks...");
      // The locks are taken against the plan compiled by the earlier applyFilter call, so this
      // must come after compilation.
      SessionState.get().getTxnMgr().acquireLocks(driver.getPlan(),
                                                  ctx,
                                                  user);
      List<HiveLock> locks = ctx.getHiveLocks();
      LOG.info("Locks: " + locks);
      return locks;
    } catch(IOException|HiveException ex) {
      LOG.error("Failed to get locks", ex);
      return Collections.emptyList();
    }
  }

  /**
   * Uses the driver's own context when Driver exposes a public getContext. Otherwise it creates a
   * new Context from the session configuration, whose lock list then holds only what this
   * acquisition records.
   */
  private static Context getContext(Driver driver)
    throws IOException
  { // 3.1
    try {
      Method m = Driver.class.getMethod("getContext");
      return (Context)m.invoke(driver);
    } catch(InvocationTargetException ex) {
      throw new RuntimeException(ex.getTargetException());
    } catch(NoSuchMethodException | IllegalAccessException | IllegalArgumentException ex) {
      LOG.debug("hive3.1-reflection: ", ex);
    }
    // Fallback Context built on the current session's configuration; its constructor may throw
    // IOException.
    return new Context(SessionState.get().getConf());
  }

  /**
   * Compiles a select over the table with the predicate as its where clause, checks that the plan
   * is a single unsorted, unjoined table scan, and records what the scan needs into jConf and
   * filteredPartitions. Returns the part of the predicate still to be applied to each row, or null
   * when the scan needs none.
   */
  public static ExprNodeDesc applyFilter(Driver driver,
                                         org.apache.hadoop.hive.ql.metadata.Table mTable,
                                         String[] referencedFields,
                                         String predicate,
                                         boolean disableVarSubst,
                                         List<VirtualColumn> allowedVirtCols,
                                         JobConf jConf,
                                         Collection<Partition> filteredPartitions)
    throws HiveException
  {
    HiveConf hConf = null;
    // The driver's configuration is preferred; when Driver has no accessible getConf, the current
    // session's configuration is used instead.
    try {
      Method m = Driver.class.getDeclaredMethod("getConf");
      hConf = (HiveConf)m.invoke(driver);
    } catch (NoSuchMethodException|IllegalAccessException ex) {
      hConf = SessionState.get().getConf();
    } catch (InvocationTargetException ex) {
      throw new HiveException(ex);
    }
    // The query id is taken from the job name when one is configured, otherwise a fixed label.
    String jobName = hConf.get("mapreduce.job.name",
                               "Oracle Connector Job");
    hConf.setVar(HiveConf.ConfVars.HIVEQUERYID, jobName);
    hConf.setVar(HiveConf.ConfVars.HIVE_EXECUTION_ENGINE, "mr");
    // Variable substitution is turned off only when it was on, and the previous state is
    // remembered so it can be switched back after compilation; otherwise a ${...} sequence in the
    // predicate would be expanded.
    boolean varSubstPreviouslyAllowed = true;
    if(disableVarSubst) {
      varSubstPreviouslyAllowed = hConf.getBoolVar(HiveConf.ConfVars.HIVEVARIABLESUBSTITUTE);
      if(varSubstPreviouslyAllowed) {
        hConf.setBoolVar(HiveConf.ConfVars.HIVEVARIABLESUBSTITUTE, false);
      }
    }
    // Fetch-task conversion is set to none when the setting accepts that value, otherwise to
    // minimal; when the setting does not exist at all it is left alone.
    String val = "minimal";
    try {
      try {
        if(HiveConf.ConfVars.HIVEFETCHTASKCONVERSION.validate("none") == null) {
          val = "none";
        }
      } catch(NoSuchMethodError ex) {
        val = "minimal";
      }
      hConf.setVar(HiveConf.ConfVars.HIVEFETCHTASKCONVERSION, val);
    } catch(NoSuchFieldError ex) { }
    // Builds the select list: the table's columns in storage order when referencedFields is null,
    // otherwise the given names in the given order. For example, a, b and table t in database db
    // with predicate x > 1 give "select a,b from db.t where x > 1".
    StringBuilder colCSV = new StringBuilder();
    final String COMMA = ",";
    if(null == referencedFields) {
      String sep = "";
      for(FieldSchema fs : mTable.getTTable().getSd().getCols()) {
        colCSV.append(sep).append(fs.getName());
        sep = COMMA;
      }
    } else {
      String sep = "";
      for(String fieldName : referencedFields) {
        colCSV.append(sep).append(fieldName);
        sep = COMMA;
      }
    }
    String hiveQuery =
      "select " + colCSV +
      " from " + mTable.getDbName() + "." + mTable.getTableName() +
      " where " + predicate;
    // Must run before compile so the index-filter option is in place when the plan is built.
    setHIVEOPTINDEXFILTER(hConf, mTable);
    try {
      // compile is given the query and true; any nonzero return code fails the whole call.
      int compileRet = driver.compile(hiveQuery, true);
      if (compileRet != 0) {
        throw new HiveException("Query did not compile successfully");
      }
    } catch(IncompatibleClassChangeError ex) {
      // One specific linkage error message is turned into an error with setup guidance; any other
      // IncompatibleClassChangeError is rethrown unchanged.
      if("Class com.google.common.collect.ImmutableSortedMap does not implement the requested interface java.util.NavigableMap".equals(ex.getMessage())) {
        throw new RuntimeException("To workaround the problem, set environment variable HADOOP_USER_CLASSPATH_FIRST to true and add Hadoop log4j jars to the HADOOP_CLASSPATH ahead of $HIVE_HOME/lib/*. See bug 28693982 in <product_home>/doc/README.txt for more information.", ex);
      }
      throw ex;
    }
    QueryPlan qp = driver.getPlan();
    if(null == qp) {
      throw new HiveException("No Query plan was generated");
    }
    if(LOG.isDebugEnabled()) {
      LOG.debug("QueryPlan: " + qp);
    }
    QueryProperties qpp = qp.getQueryProperties();
    // Plan-level shape checks run before the stage and operator checks below.
    checkQueryProperties(qpp);
    // only single-stage queries are accepted
    Query q = qp.getQuery();
    if(LOG.isDebugEnabled()) {
      LOG.debug("Query: " + q);
    }
    List<Stage> ls = q.getStageList();
    if(LOG.isDebugEnabled()) {
      LOG.debug("Query stage list: " + ls);
    }
    // A null stage list is accepted; more than one stage means the predicate needs extra stages,
    // such as a subquery.
    if(null != ls) {
      if(ls.size() > 1) {
        throw new HiveException("Complex queries (e.g. subqueries) not allowed");
      }
    }
    // Partitions are collected from the plan's read inputs, so partition pruning by the compiler
    // decides which partitions are returned.
    addPartitions(qp, mTable.getTTable(), filteredPartitions);
    List<Task<?>> rootTaskList = queryPlan_getRootTasks(qp);
    if(LOG.isDebugEnabled()) {
      LOG.debug("RootTasks: " + rootTaskList);
    }
    if(null == rootTaskList || rootTaskList.size() != 1) {
      throw new HiveException("Single root task expected");
    }
    Task<?> rootTask = rootTaskList.get(0);
    Collection<?> topOps = rootTask.getTopOperators();
    if(LOG.isDebugEnabled()) {
      LOG.debug("top operators: " + topOps);
    }
    // Exactly one top operator is required, and it must be a TableScanOperator.
    TableScanOperator tso = null;
    if(null == topOps || topOps.size() != 1) {
      throw new HiveException("Single top operator expected");
    }
    for(Object op: topOps) {
      if(op instanceof TableScanOperator) {
        tso = (TableScanOperator)op;
      } else {
        throw new HiveException("TableScanOperator expected for top operator");
      }
    }
    // Virtual columns in the scan are checked before anything is written to jConf.
    checkVirtualColumns(getVirtualColumns(tso), allowedVirtCols);
    // Pushes the scan's filter into jConf through HiveInputFormat, which is how readers receive
    // the pushed-down predicate.
    pushFilter(hConf, tso, jConf);
    setTransactional(jConf, tso);
    // Valid transaction and write-id lists for this table are written to jConf so readers see a
    // consistent snapshot.
    recordValidWriteIds(jConf, tso.getConf());
    List<Integer> neededColIds = getNeededColumnIDs(tso);
    if(LOG.isDebugEnabled()) {
      LOG.debug("Needed COLUMN IDs: " + neededColIds);
    }
    List<String> neededColNames;
    // When TableScanOperator lacks getNeededColumns, names are looked up by id in the table's
    // column list, which is copied to an ArrayList first so index lookups are not linear.
    try {
      neededColNames = tso.getNeededColumns();
    } catch(NoSuchMethodError ex) {
      if(LOG.isDebugEnabled()) {
        LOG.debug(ex);
      }
      neededColNames = new ArrayList<String>(neededColIds.size());
      if(neededColIds.size() > 0) {
            List<FieldSchema> tableFields = mTable.getTTable().getSd().getCols();
            if (!(tableFields instanceof RandomAccess)) {
                tableFields = new ArrayList<FieldSchema>(tableFields);
            }
            for (int i: neededColIds) {
                neededColNames.add(tableFields.get(i).getName());
            }
      }
    }
    LOG.debug("Needed COLUMNs: " + neededColNames);
    StorageDescriptor tableSD = mTable.getTTable().getSd();
    // Projections are written from the scan's needed ids and names against the full table layout.
    pushProjections(jConf
                    ,getFieldNames(tableSD), getFieldTypes(tableSD)
                    ,neededColNames, toStringList(neededColIds)
                    );
    // The scan must have exactly one child; only a FilterOperator child yields a residual
    // predicate.
    ArrayList<Node> children = tso.getChildren();
    if(LOG.isDebugEnabled()) {
      LOG.debug("TableScanOperator children: " + children);
    }
    if(null == children || children.size() != 1) {
      throw new HiveException("Single child expected for operator");
    }
    Node n = children.get(0);
    if(LOG.isDebugEnabled()) {
      LOG.debug("child: " + n + " " + n.getClass().getSimpleName());
    }
    ExprNodeDesc residualPred;
    if(!(n instanceof FilterOperator)) {
      LOG.debug("Assuming no row-by-row filter is necessary!");
      residualPred = null;
    } else {
      FilterOperator fop = (FilterOperator)n;
      residualPred = ((FilterDesc)fop.getConf()).getPredicate();
      LOG.debug("filter ExprNodeDesc: " + residualPred);
    }
    // A residual predicate must be boolean; null passes unchecked.
    checkType(residualPred, "boolean");
    if(null != residualPred) {
      // For a partitioned table, a predicate over partition columns only is already satisfied by
      // the selected partitions, so no row-level filter remains.
      if (mTable.isPartitioned() && PartitionPruner.onlyContainsPartnCols(mTable, residualPred)) {
        LOG.debug("filter onlyContainsPartnCols");
        residualPred = null;
      }
    }
    // Restores variable substitution only on this normal path, and only if this method turned it
    // off.
    if(disableVarSubst && varSubstPreviouslyAllowed) {
      hConf.setBoolVar(HiveConf.ConfVars.HIVEVARIABLESUBSTITUTE, true);
    }

    return residualPred;
  }

  /**
   * Null expressions pass. Otherwise the type string must equal expectedType exactly; for example,
   * "int" against "boolean" throws a HiveException naming both types.
   */
  public static void checkType(ExprNodeDesc expr, String expectedType)
    throws HiveException
  {
    if(null == expr) {
      return;
    }
    String type = expr.getTypeString();
    LOG.debug("residual predicate getTypeString: " + type);
    if(!expectedType.equals(type)) {
      throw new HiveException("Unexpected expression type: " + type + " instead of " + expectedType);
    }
  }

  /**
   * getInputs is called reflectively so the code links however its return type is declared; any
   * failure is rethrown unchecked.
   */
  @SuppressWarnings("unchecked")
  private static Set<ReadEntity> queryPlan_getInputs(QueryPlan qp)
  {
    try {
      Method m = QueryPlan.class.getDeclaredMethod("getInputs");
      return (Set<ReadEntity>)m.invoke(qp);
    } catch(NoSuchMethodException|IllegalAccessException|InvocationTargetException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Same reflective approach for getRootTasks, returning the raw list as a list of tasks.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static List<Task<?>> queryPlan_getRootTasks(QueryPlan qp)
  {
    try {
      Method m = QueryPlan.class.getDeclaredMethod("getRootTasks");
      return (List)m.invoke(qp);
    } catch(NoSuchMethodException|IllegalAccessException|InvocationTargetException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Appends to output each partition the plan reads and verifies that every read partition or
   * table belongs to the expected database and table, comparing names exactly. An input for a
   * non-partitioned table adds nothing.
   */
  private static void addPartitions(
      QueryPlan qp, Table tTable, Collection<Partition> output)
    throws HiveException
  {
    int size0 = output.size();
    Set<ReadEntity> inputs = queryPlan_getInputs(qp);
    if(LOG.isDebugEnabled()) {
      LOG.debug("qp inputs: " + inputs);
    }
    String tDb = tTable.getDbName();
    String tName  = tTable.getTableName();
    for(ReadEntity input: inputs) {
      if(LOG.isDebugEnabled()) {
        LOG.debug("qp input: " + input);
        LOG.debug("qp input type: " + input.getTyp());
      }
      // Partition inputs are converted to their metastore Partition objects before being added.
      if(null != input.getPartition()) {
        Partition p = input.getPartition().getTPartition();
        if((!tDb.equals(p.getDbName()))
           || (!tName.equals(p.getTableName()))
           ) {
          throw new HiveException("Unexpected table: " + p.getDbName() + "." + p.getTableName());
        }
        output.add(p);
        if(LOG.isDebugEnabled()) {
          LOG.debug("Adding " + p);
        }
      } else {
        // A whole-table input is only checked for identity, not added.
        if(null != input.getTable()) {
          Table t = input.getTable().getTTable();
          if((!tDb.equals(t.getDbName()))
             || (!tName.equals(t.getTableName()))
             ) {
            throw new HiveException("Unexpected table: " + t.getDbName() + "." + t.getTableName());
          }
        }
      }
    }
    // The count is the number of partitions added by this call, measured from output's size on
    // entry.
    if(LOG.isDebugEnabled()) {
      if(tTable.getPartitionKeysSize() > 0) {
        LOG.debug("Added " + (output.size() - size0) + " partitions");
      }
    }
  }

  /**
   * Pushes filters into the JobConf through HiveInputFormat.pushFilters. The three-argument form
   * is tried first with a null MapWork; if it is absent or fails, the two-argument form is used.
   */
  private static void callHiveInputFormatPushFilters(JobConf jc,
                                                     TableScanOperator tso) {
    try {
      Method m = HiveInputFormat.class.getDeclaredMethod("pushFilters",
                                                         JobConf.class,
                                                         TableScanOperator.class,
                                                         MapWork.class);
      m.invoke(null, jc, tso, null);
      return;
    } catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException e) {
      // expect older api
    }
    HiveInputFormat.pushFilters(jc, tso);
  }
  
  /**
   * Pushes the scan's filter and, when debugging, logs the pushed filter text that pushFilters
   * stored in the job configuration.
   */
  private static void pushFilter(HiveConf hConf, TableScanOperator tso, JobConf jc)
    throws HiveException
  {
    callHiveInputFormatPushFilters(jc, tso);
    if(LOG.isDebugEnabled()) {
      LOG.debug("push down predicate: " + jc.get("hive.io.filter.text"));
    }
  }

  /**
   * Reads the scan's needed column ids reflectively; any failure is rethrown as a HiveException,
   * which aborts applyFilter.
   */
  @SuppressWarnings("unchecked")
  private static List<Integer> getNeededColumnIDs(TableScanOperator tso)
    throws HiveException
  {
    try {
      Method m = TableScanOperator.class.getDeclaredMethod("getNeededColumnIDs");
      return (List<Integer>)m.invoke(tso);
    } catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException ex) {
      throw new HiveException(ex);
    }
  }

  /**
   * Returns the scan's virtual columns, using getTableDesc when getConf cannot be linked; a null
   * descriptor there yields an empty list.
   */
  private static List<VirtualColumn> getVirtualColumns(TableScanOperator tso)
    throws HiveException
  {
    TableScanDesc tsd;
    try {
      tsd = tso.getConf();
    } catch(NoSuchMethodError ex) {
      try {
        Method m = TableScanOperator.class.getDeclaredMethod("getTableDesc");
        tsd = (TableScanDesc)m.invoke(tso);
        if(null == tsd) {
          return Collections.emptyList();
        }
      } catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException ex1) {
        throw new HiveException(ex1);
      }
    }
    return tsd.getVirtualCols();
  }

  /**
   * Turns on the index-filter optimization for tables whose storage handler cannot take predicates
   * itself, unless the setting was given explicitly.
   */
  private static void setHIVEOPTINDEXFILTER(HiveConf hConf,
                                            org.apache.hadoop.hive.ql.metadata.Table mTable
                                            )
  {
    if(!(mTable.getStorageHandler() instanceof HiveStoragePredicateHandler)) {
      // only set the option when it is not configured explicitly: HiveConf fills in every
      // default, so the value is explicit unless it comes from HiveConf's own defaults
      String[] sources = hConf.getPropertySources(HiveConf.ConfVars.HIVEOPTINDEXFILTER.varname);
      if(null == sources
         || sources[sources.length - 1].startsWith(LoopingByteArrayInputStream.class.getName())) {
        hConf.setBoolVar(HiveConf.ConfVars.HIVEOPTINDEXFILTER, true);
      }
    }
  }

  /**
   * Marks the job configuration with the scan's transactional status. The newer AcidUtils API,
   * which also takes ACID operational properties, is tried first, then the older
   * transactional-table-scan API. If both are missing, conf is left unchanged.
   */
  public static void setTransactional(Configuration conf,
                                      TableScanOperator tso)
  {
    TableScanDesc tsd = tso.getConf();
    try {
      // 3.0
      Method isTxnMethod = TableScanDesc.class.getDeclaredMethod("isTranscationalTable");
      boolean isTxnTable = (Boolean)isTxnMethod.invoke(tsd);
      Method getAcidOPMethod
        = TableScanDesc.class.getDeclaredMethod("getAcidOperationalProperties");
      Object acidOP = getAcidOPMethod.invoke(tsd);
      Class<?> acidOperationalPropertiesClass = Class
        .forName("org.apache.hadoop.hive.ql.io.AcidUtils$AcidOperationalProperties");
      Method setAcidMethod
        = AcidUtils.class.getDeclaredMethod("setAcidOperationalProperties",
                                            Configuration.class,
                                            boolean.class,
                                            acidOperationalPropertiesClass
                                            );
      setAcidMethod.invoke(null, conf, isTxnTable, acidOP);
      return;
    } catch(ClassNotFoundException|NoSuchMethodException|IllegalAccessException|InvocationTargetException ex) {
      LOG.debug("hive3-reflection", ex);
    }
    // Reached only when the first attempt failed; its reflective failure is just logged.
    try {
      // 2.1
      Method isAcidMethod = TableScanDesc.class.getDeclaredMethod("isAcidTable");
      boolean isAcidTable = (Boolean)isAcidMethod.invoke(tsd);
      Method setAcidMethod
        = AcidUtils.class.getDeclaredMethod("setTransactionalTableScan",
                                            Configuration.class,
                                            boolean.class
                                            );
      setAcidMethod.invoke(null, conf, isAcidTable);
    } catch(NoSuchMethodException|IllegalAccessException|InvocationTargetException ex) {
      LOG.debug("hive2.1-reflection", ex);
    }
  }

  /**
   * Writes to conf the valid transaction list and the valid write ids for the scanned table, and
   * logs the three related keys before and after. A LockException or a missing newer API is only
   * logged, so values set in earlier steps stay in conf.
   */
  static void recordValidWriteIds(Configuration conf, TableScanDesc tsDesc)
  {
    if(LOG.isDebugEnabled()) {
      LOG.debug("BEFORE hive.txn.valid.txns=" + conf.get(ValidTxnList.VALID_TXNS_KEY));
      LOG.debug("BEFORE hive.txn.tables.valid.writeids=" + conf.get("hive.txn.tables.valid.writeids"));
      LOG.debug("BEFORE hive.txn.valid.writeids=" + conf.get("hive.txn.valid.writeids"));
    }
    try {
      HiveTxnManager txnMgr = SessionState.get().getTxnMgr();
      LOG.debug("my record*IDs old hive.txn.valid.txns: " + conf.get(ValidTxnList.VALID_TXNS_KEY));
      // The valid transaction list must be stored first, because its string form is passed to
      // getValidWriteIds below.
      ValidTxnList validTxnList = txnMgr.getValidTxns();
      LOG.debug("my record*IDs new hive.txn.valid.txns: " + validTxnList);
      conf.set(ValidTxnList.VALID_TXNS_KEY, validTxnList.toString());
      // The table is named as lowercased db.table for the write-id request.
      String tableFullName = tsDesc.getTableMetadata().getDbName().toLowerCase()
        + "." + tsDesc.getTableMetadata().getTableName().toLowerCase();
      List<String> txnTables = new ArrayList<String>(1);
      txnTables.add(tableFullName);
      Method m = HiveTxnManager.class.getMethod("getValidWriteIds",
                                                List.class,
                                                String.class
                                                );
      Object txnWriteIds = m.invoke(txnMgr,
                                    txnTables,
                                    conf.get(ValidTxnList.VALID_TXNS_KEY)
                                    );
      if(null != txnWriteIds) {
        conf.set("hive.txn.tables.valid.writeids", txnWriteIds.toString());
      }
      // AcidUtils.setValidWriteIdList then fills in the write-id settings for this scan from conf
      // and the scan descriptor.
      Method m2 = AcidUtils.class.getDeclaredMethod("setValidWriteIdList",
                                                    Configuration.class,
                                                    TableScanDesc.class
                                                    );
      m2.invoke(null, conf, tsDesc);
    } catch(LockException ex) {
      LOG.debug("failed to get ValidTxnList", ex);
    } catch(NoSuchMethodException|IllegalAccessException|InvocationTargetException ex) {
      LOG.debug("hive3-reflection", ex);
    }
    if(LOG.isDebugEnabled()) {
      LOG.debug("AFTER hive.txn.valid.txns=" + conf.get(ValidTxnList.VALID_TXNS_KEY));
      LOG.debug("AFTER hive.txn.tables.valid.writeids=" + conf.get("hive.txn.tables.valid.writeids"));
      LOG.debug("AFTER hive.txn.valid.writeids=" + conf.get("hive.txn.valid.writeids"));
    }
  }

  /**
   * Reports whether Hive concurrency support, which governs locking, is enabled in the given
   * configuration.
   */
  public static boolean supportsConcurrency(HiveConf hConf)
  {
    return hConf.getBoolVar(HiveConf.ConfVars.HIVE_SUPPORT_CONCURRENCY);
  }

  /**
   * Uses the current session's transaction manager when there is one; otherwise it creates a
   * manager from hConf just to ask whether it supports ACID.
   */
  static boolean txnMgrSupportsAcid(HiveConf hConf) throws LockException
  {
    SessionState ss = SessionState.get();
    if(null == ss) {
      LOG.debug("SessionState.get()->null");
    } else {
      HiveTxnManager htm = ss.getTxnMgr();
      if(null != htm) {
        return htm.supportsAcid();
      }
      LOG.debug("SessionState.get().getTxnMgr()->null");
    }
    return TxnManagerFactory.getTxnManagerFactory()
      .getTxnManager(hConf)
      .supportsAcid();
  }

  /**
   * Decides whether the table is transactional, trying AcidUtils.isTransactionalTable, then
   * AcidUtils.isAcidTable, and finally the table property.
   */
  public static boolean isTransactionalTable(org.apache.hadoop.hive.ql.metadata.Table mTable)
  {
    try {
      // ver 3.0
      Class<?> acidUtilsClass = Class.forName("org.apache.hadoop.hive.ql.io.AcidUtils");
      Method m = acidUtilsClass.getDeclaredMethod("isTransactionalTable",
                                                org.apache.hadoop.hive.ql.metadata.Table.class);
      boolean result = (Boolean)m.invoke(null, mTable);
      LOG.debug("isTransactionalTable: " + result);
      return result;
    } catch(ClassNotFoundException|NoSuchMethodException|IllegalAccessException|IllegalArgumentException|InvocationTargetException ex) {
      // ignore
      LOG.debug("Hive 3.0.0 api failed.", ex);
    }
    try {
      // older versions
      Class<?> acidUtilsClass = Class.forName("org.apache.hadoop.hive.ql.io.AcidUtils");
      Method m = acidUtilsClass.getDeclaredMethod("isAcidTable",
                                                org.apache.hadoop.hive.ql.metadata.Table.class);
      boolean result = (Boolean)m.invoke(null, mTable);
      LOG.debug("isTransactionalTable: " + result);
      return result;
    } catch(ClassNotFoundException|NoSuchMethodException|IllegalAccessException|IllegalArgumentException|InvocationTargetException ex) {
      // ignore
      LOG.debug("Hive 2.0.1 api failed.", ex);
    }
    // Last resort: true only when the transactional property is "true", ignoring case; a missing
    // property gives false.
    String tableIsTransactional = mTable.getProperty("transactional");
    return (tableIsTransactional != null && tableIsTransactional.equalsIgnoreCase("true"));
  }

  /**
   * Wraps the metastore table in the query-layer Table type and delegates.
   */
  public static boolean isFullAcidTable(Table table)
  {
    return isFullAcidTable(
      new org.apache.hadoop.hive.ql.metadata.Table(table)
      );
  }

  /**
   * Uses AcidUtils.isFullAcidTable when present; otherwise every transactional table counts as
   * fully ACID.
   */
  public static boolean isFullAcidTable(org.apache.hadoop.hive.ql.metadata.Table mTable)
  {
    try {
      Class<?> acidUtilsClass = Class.forName("org.apache.hadoop.hive.ql.io.AcidUtils");
      Method m = acidUtilsClass.getDeclaredMethod("isFullAcidTable",
                                                  org.apache.hadoop.hive.ql.metadata.Table.class);
      boolean result = (Boolean)m.invoke(null, mTable);
      LOG.debug("isFullAcidTable=" + result);
      return result;
    } catch(ClassNotFoundException|NoSuchMethodException|IllegalAccessException|IllegalArgumentException|InvocationTargetException ex) {
      // ignore
      LOG.debug("hive 3.0.0 api failed.", ex);
    }
    return isTransactionalTable(mTable);
  }

  /**
   * Uses AcidUtils.isInsertOnlyTable when present; without it no table is treated as insert-only.
   */
  public static boolean isInsertOnlyTable(org.apache.hadoop.hive.ql.metadata.Table mTable)
  {
    try {
      Class<?> acidUtilsClass = Class.forName("org.apache.hadoop.hive.ql.io.AcidUtils");
      Method m = acidUtilsClass.getDeclaredMethod("isInsertOnlyTable",
                                                  org.apache.hadoop.hive.ql.metadata.Table.class);
      boolean result = (Boolean)m.invoke(null, mTable);
      LOG.debug("isInsertOnlyTable=" + result);
      return result;
    } catch(ClassNotFoundException|NoSuchMethodException|IllegalAccessException|IllegalArgumentException|InvocationTargetException ex) {
    // ignore
      LOG.debug("hive 3.0.0 api failed.", ex);
    }
    return false;
  }
  
  /**
   * Applies to dest every property that differs between before and after: changed or added values
   * are set to the after value, and properties missing from after are unset. For example, before
   * {a=1, b=x} and after {a=2} set a=2 and unset b in dest.
   */
  public static void copyDelta(Configuration after,
                               Configuration before,
                               Configuration dest
                               )
  {
    // Keys are gathered from both configurations so removals are seen too; a key present in both
    // is visited twice, which repeats the same action harmlessly.
    for(final Map.Entry<String,String> pv : Iterables.<Map.Entry<String,String>>concat(after, before)) {
      String property = pv.getKey();
      String newValue = after.get(property);
      String oldValue = before.get(property);
      if(null == newValue) {
        if(null == oldValue) {
          continue;
        } else {
          LOG.debug("copyDelta: " + property + ": " + oldValue + " -> " + newValue);
          dest.unset(property);
        }
      } else {
        if(newValue.equals(oldValue)) {
          continue;
        } else {
          LOG.debug("copyDelta: " + property + ": " + oldValue + " -> " + newValue);
          dest.set(property, newValue);
        }
      }
    }
  }
  
  /**
   * Starts a daemon thread that heartbeats the transaction manager at half the transaction timeout
   * and returns a Runnable that stops it. Returns null when the Heartbeater class cannot be
   * loaded.
   */
  public static Runnable startExplicitHeartBeater(HiveTxnManager txnMgr, Configuration conf)
  {
    Heartbeater heartbeater;
    try {
      heartbeater = new Heartbeater(txnMgr, conf);
    } catch(NoClassDefFoundError err) {
      LOG.debug("Must be Hive 2.0 or newer", err);
      return null;
    }
    // Heartbeating at half the timeout keeps locks alive; for example, a 300 second timeout gives
    // a 150000 ms period.
    final long heartbeatInterval
      = HiveConf.getTimeVar(conf, HiveConf.ConfVars.HIVE_TXN_TIMEOUT, TimeUnit.MILLISECONDS)/2;
    // A daemon thread does not keep the JVM alive when the stopper never runs.
    ScheduledExecutorService heartbeatExecutorService
      = Executors.newSingleThreadScheduledExecutor(
          new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
              Thread t = new Thread(r, "Heartbeater");
              t.setDaemon(true);
              return t;
            }            
          });
    // The first heartbeat is sent immediately; an IOException is logged and later beats continue.
    ScheduledFuture<?> heartbeaterTask =
      heartbeatExecutorService.scheduleAtFixedRate(
                                    () -> { LOG.info("HEART-BEAT");
                                            try {
                                              heartbeater.heartbeat();
                                            } catch (IOException ex) {
                                              LOG.error(ex);
                                            } },
                                    0, heartbeatInterval, TimeUnit.MILLISECONDS);
    // Cancels the scheduled task, interrupting a beat in progress, and shuts the executor down so
    // its thread ends.
    Runnable stopper = () -> { heartbeaterTask.cancel(true);
                               heartbeatExecutorService.shutdown(); };
    return stopper;
  }
}
