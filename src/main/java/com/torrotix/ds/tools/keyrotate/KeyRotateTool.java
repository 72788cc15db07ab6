/*
 * Runs the key rotation from start to finish. It reads tool settings from system properties, loads
 * the product configuration, keystore and database details, wires the rotation components
 * together, walks a fixed list of tables and prints the resulting statistics. Setup must happen in
 * the order shown because each load step reads values produced by the one before it. One
 * KeyRotateStats and one KeyNameNormalizer are shared by the rotater factory, the table
 * strategies, the status printer and the final report, so every part counts against the same
 * normalized key names.
 */
package com.torrotix.ds.tools.keyrotate;

import com.torrotix.air.workflow.trace.TraceStringCodec;
import com.torrotix.commons.util.clock.NanoTimeClock;
import com.torrotix.commons.util.crypto.CryptBinaryUtil;
import com.torrotix.ds.tools.ProductConfig;
import com.torrotix.ds.tools.keyrotate.KeyRotateStats.KeyStats;
import com.torrotix.ds.tools.keyrotate.KeyRotateStats.TableStats;
import com.torrotix.ds.tools.utils.db.DatabaseAccess;
import com.torrotix.ds.tools.utils.work.WorkController;
import com.torrotix.encryption.keystore.EncryptionKeyStoreUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

public class KeyRotateTool {
   /**
    * Any failure, including an Error, is printed and ends the process with exit status 1 so a
    * calling script can detect it.
    */
   public static void main(String[] args) {
      try {
         new KeyRotateTool().run();
      }
      catch (Throwable t) {
         t.printStackTrace();
         System.exit(1);
      }
   }

   private KeyRotateToolConfig toolConfig;
   private ProductConfig productConfig;
   private EncryptionKeyStoreUtil keyStoreUtil;
   private JDBCHelper jdbcHelper;
   private WorkController workController;
   private DatabaseStrategyFactory strategyFactory;
   private ConnectionSource connectionSource;
   private KeyRotateStats stats;
   private DatabaseAccess databaseAccess;
   private StatusPrinter statusPrinter;
   
   public void run() throws Throwable {
      System.out.println("Config={");
      System.out.printf("  cwd=[%s]%n", System.getProperty("user.dir"));
      System.out.printf("  java=[%s] vendor=[%s] version=[%s]%n",
            System.getProperty("java.home"),
            System.getProperty("java.vendor"),
            System.getProperty("java.runtime.version"));
            
      // Order matters: product config needs the product home from tool config, and both key
      // loading and database access read values from the product config.
      loadToolConfig();
      loadProductConfig();
      loadEncryptionKeys();
      loadDatabaseAccess();
      System.out.println("}");
      System.out.println();
      
      String dryRunMsg;
      // dryRunMsg is appended to each report line whose counts describe updates that a dry run
      // does not write.
      boolean dryRun = toolConfig.isDryRun();
      if (dryRun)
         dryRunMsg = " (dry run -- no rows updated)";
      else
         dryRunMsg = "";

      System.out.printf("Rotating keys%s...%n", dryRunMsg);
      PrintStream verboseOut = null;
      if (toolConfig.isVerbose())
         verboseOut = System.out;

      List<String> keyAliases = keyStoreUtil.getKeyAliases();

      // Built from the keystore's case sensitivity so that stats and rotaters match key names the
      // same way the keystore does.
      KeyNameNormalizer keyNameNormalizer = new KeyNameNormalizer(keyStoreUtil.isCaseSensitive());
            
      // Seeding with every keystore alias makes each alias appear in the report, with zero counts
      // if no value used it.
      stats = new KeyRotateStats(keyNameNormalizer, keyAliases);
      SecureValueKeyRotaterFactory rotaterFactory = new SecureValueKeyRotaterFactory(
            keyNameNormalizer,
            stats,
            productConfig.getPrimaryEncryptionKeyAlias(),
            keyAliases);

      jdbcHelper = JDBCHelper.INSTANCE;
      workController = new WorkController(toolConfig.getWorkerCount());

      strategyFactory = new DatabaseStrategyFactory(
            dryRun,
            verboseOut,
            jdbcHelper,
            rotaterFactory,
            databaseAccess.getSQLDialect(),
            stats,
            CryptBinaryUtil.INSTANCE,
            TraceStringCodec.INSTANCE);
      
      // Each call opens a new connection from databaseAccess and wraps it with the idle,
      // test-timeout and per-connection execution limits from tool config.
      connectionSource = () ->
         new ConnectionWrapper(
            databaseAccess.getConnection(),
            NanoTimeClock.INSTANCE,
            toolConfig.getMaxIdleMillis(),
            toolConfig.getTestTimeoutSecs(),
            toolConfig.getMaxExecsPerConn());

      // The interval is multiplied by 1000L, so the product is computed as a long and a large
      // seconds setting cannot overflow int.
      statusPrinter = new StatusPrinter(
            stats,
            System.out,
            toolConfig.getStatusIntervalSecs() * 1000L); // Convert to milliseconds.
            
      rotateKeys();
      System.out.println("complete.");
      
      System.out.println();
      System.out.println("KeyStats={");
      // Known keys come out sorted by name and include zero-count aliases; %-13s pads short names
      // so the columns line up.
      for (KeyStats s : stats.getKeyStats())
         System.out.printf(
               "  key=[%-13s] refs=%d replaced=%d decryptfails=%d%s%n",
               s.getKey(), s.getReferences(), s.getReplacements(), s.getFailedDecryptions(), dryRunMsg);

      // Unknown names print only references, the only counter ever recorded for them.
      for (KeyStats s : stats.getUnknownKeyStats())
         System.out.printf("  unknown=[%-13s] refs=%d%n", s.getKey(), s.getReferences());
      System.out.println("}");

      System.out.println("TableStats={");
      for (TableStats s : stats.getTableStats())
         System.out.printf(
               "  table=[%s] reads=%d updates=%d replaced=%d decryptfails=%d%s%n",
               s.getTable(), s.getRowReads(), s.getRowUpdates(), s.getKeyReplacements(), s.getFailedDecryptions(), dryRunMsg);
      System.out.println("}");
      
      System.out.println();
      System.out.printf("Key replacements=%d%s%n", stats.getKeyReplacements(), dryRunMsg);
      System.out.printf("Decryption failures=%d%s%n", stats.getFailedDecryptions(), dryRunMsg);
      System.out.printf("Row reads=%d%n", stats.getRowReads());
      System.out.printf("Row updates=%d%s%n", stats.getRowUpdates(), dryRunMsg);
   }

   private void rotateKeys()
         throws SQLException, ExecutionException, InterruptedException, GeneralSecurityException {

      // try-with-resources closes the tracker even when a table throws, after the status printer
      // has already started.
      try (ConnectionTracker tracker = new ConnectionTracker(connectionSource)) {
         statusPrinter.start();
      
         // Tables are processed one strategy at a time in this fixed order; which rotateTableKeys
         // overload runs depends on the static return type of each factory method.
         rotateTableKeys(tracker, strategyFactory.createVersionConfigStrategy());
         rotateTableKeys(tracker, strategyFactory.createPropValueStrategy());
         rotateTableKeys(tracker, strategyFactory.createWorkflowTraceStrategy());
         rotateTableKeys(tracker, strategyFactory.createServerKeystoreImportTaskStrategy());
         rotateTableKeys(tracker, strategyFactory.createCloudConnectionStrategy());
         rotateTableKeys(tracker, strategyFactory.createAgentStrategy());
         rotateTableKeys(tracker, strategyFactory.createResourceStrategy());
         rotateTableKeys(tracker, strategyFactory.createHttpPropInfoStrategy());
         rotateTableKeys(tracker, strategyFactory.createAgentCommandStrategy());
         rotateTableKeys(tracker, strategyFactory.createPropDefStrategy());
         rotateTableKeys(tracker, strategyFactory.createAuthnRealmPropTableRotater());
         rotateTableKeys(tracker, strategyFactory.createAuthzRealmPropTableRotater());
         rotateTableKeys(tracker, strategyFactory.createCalendarEntryRotater());
         rotateTableKeys(tracker, strategyFactory.createVaultAppRoleStrategy());
         rotateTableKeys(tracker, strategyFactory.createCalendarRecurringEntryRotater());
      
         // These calls come only after every table has been handed off, and statusPrinter.finish
         // follows them, so status output ends only once the wait has returned.
         workController.done();
         workController.awaitCompletion();
         statusPrinter.finish();
      }
   }
   
   private void rotateTableKeys(ConnectionTracker tracker, TableRotaterStrategy strategy)
         throws SQLException, InterruptedException {
      // Verbose output goes to standard out only when tool.verbose is true; otherwise null is
      // passed.
      PrintStream verboseOut = null;
      if (toolConfig.isVerbose())
         verboseOut = System.out;
      
      TableRotater rotater = new TableRotater(
            toolConfig.isDryRun(),
            verboseOut,
            strategy,
            workController,
            tracker,
            stats);
      
      // The status printer is told the table name before rotation of that table begins.
      statusPrinter.setCurrentTable(strategy.getTableName());
      rotater.rotate();
   }
   
   /**
    * Chosen when the argument's static type is AbstractAuthXRealmPropTableRotater; such a rotater
    * gets one connection from tracker.get() and runs on the calling thread without workController.
    */
   private void rotateTableKeys(ConnectionTracker tracker, AbstractAuthXRealmPropTableRotater rotater)
         throws SQLException, GeneralSecurityException {
      statusPrinter.setCurrentTable(rotater.getTableName());
      rotater.rotate(tracker.get());
   }

   private void loadToolConfig() {
      toolConfig = new KeyRotateToolConfig();
      System.out.printf("  dryrun=%s workers=%d status-interval-secs=%d%n",
            toolConfig.isDryRun(), toolConfig.getWorkerCount(), toolConfig.getStatusIntervalSecs());
      System.out.printf("  max-idle-millis=%d test-timeout-secs=%d max-execs-per-conn=%d%n",
            toolConfig.getMaxIdleMillis(), toolConfig.getTestTimeoutSecs(), toolConfig.getMaxExecsPerConn());
      System.out.printf("  producthome=[%s]%n", toolConfig.getProductHome());
   }

   private void loadProductConfig() throws IOException {
      Path productHome = toolConfig.getProductHome();
      ProductConfig productConfig = new ProductConfig(productHome);
      productConfig.load();
      this.productConfig = productConfig;
      System.out.printf("  productvendor=[%s] version=[%s]%n",
            productConfig.getVendor(), productConfig.getVersion());
      System.out.printf("  jdbc=[%s] user=[%s]%n",
            productConfig.getJdbcUrl(), productConfig.getJdbcUser());
   }
   
   /**
    * The keystore alias, file path and password reach EncryptionKeyStoreUtil only through this
    * Properties object; the password is not part of the printed config.
    */
   private void loadEncryptionKeys() throws IOException, GeneralSecurityException {
      Properties props = new Properties();
      props.put("encryption.keystore.alias", productConfig.getPrimaryEncryptionKeyAlias());
      props.put("encryption.keystore", productConfig.getEncryptionKeyStoreFile().toString());
      props.put("encryption.keystore.password", productConfig.getEncryptionKeyStorePassword());
      
      EncryptionKeyStoreUtil keyStoreUtil = new EncryptionKeyStoreUtil(props);
      keyStoreUtil.loadEncryptionKeys();
      this.keyStoreUtil = keyStoreUtil;
      
      boolean caseSensitive = keyStoreUtil.isCaseSensitive();
      System.out.printf("  keystore=[%s] keys=%s primary=[%s] casesensitive=%s%n",
            productConfig.getEncryptionKeyStoreFile(),
            keyStoreUtil.getKeyAliases(),
            productConfig.getPrimaryEncryptionKeyAlias(),
            caseSensitive);
   }

   /**
    * Must follow loadProductConfig because DatabaseAccess is built from productConfig; run later
    * draws the SQL dialect and every connection from it.
    */
   private void loadDatabaseAccess() throws SQLException {
      databaseAccess = new DatabaseAccess(productConfig);
      databaseAccess.loadDatabaseInfo();
   }

}
