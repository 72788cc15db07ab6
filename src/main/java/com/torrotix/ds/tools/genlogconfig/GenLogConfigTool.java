/*
 * Command-line tool that rewrites the product's logging config file from the logging levels stored
 * in the database. run prints the environment, then loads the tool config, the product config,
 * database info and a Hibernate session factory, in that order, because each step reads a field
 * the step before it set. It then registers the log config file path with the server logging
 * lookup. Finally, it reads the logging config and writes the file inside one transaction.
 */
package com.torrotix.ds.tools.genlogconfig;

import com.torrotix.container.tomcat.ServerLoggingInfoLookup;
import com.torrotix.ds.subsys.deploy.logging.LogConfig;
import com.torrotix.ds.subsys.deploy.logging.LoggerConfig;
import com.torrotix.ds.subsys.deploy.logging.LoggingConfig;
import com.torrotix.ds.subsys.deploy.logging.LoggingConfigFactory;
import com.torrotix.ds.subsys.deploy.logging.LoggingSystemManager;
import com.torrotix.ds.tools.ProductConfig;
import com.torrotix.ds.tools.utils.db.DatabaseAccess;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Generates the logging config file based on the logging levels defined in the
 * database.
 *
 */
public class GenLogConfigTool {

    private GenLogConfigToolConfig toolConfig;  // config settings for this tool

    private ProductConfig productConfig;  // config settings for the product

    private TxManager txman;  // used with Hibernate

    
    /**
     * Any Throwable, errors included, is printed and turned into exit status 1 so that scripts can
     * detect the failure.
     */
    public static void main(String[] args) {
        try {
            new GenLogConfigTool().run();
        }
        catch (final Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    public void run() throws Exception {
        // The loading steps print their lines between "Config={" and "}".
        System.out.println("Config={");
        System.out.printf("  cwd=[%s]%n", System.getProperty("user.dir"));
        System.out.printf("  java=[%s] vendor=[%s] version=[%s]%n",
            System.getProperty("java.home"), System.getProperty("java.vendor"),
            System.getProperty("java.runtime.version"));
        loadToolConfig();
        loadProductConfig();
        loadDatabaseAccess();
        loadHibernate();
        System.out.println("}");
        System.out.println();

        // The configured file path is registered before the logging manager is created and used
        // below.
        ServerLoggingInfoLookup.INSTANCE.get()
            .setLogConfigFile(productConfig.getLogConfigFile());
        final LoggingSystemManager manager = new LoggingSystemManager();
        final LoggingConfigFactory factory =
            new LoggingConfigFactory(txman, manager);

        // Read the logging config and write the config file within a single
        // transaction.
        txman.forceBegin();
        try {
            final LoggingConfig config = factory.getLoggingConfig();
            manager.updateLoggingConfigFile(config);
            // Reached only when both the read and the write succeed. forceEnd in the finally block
            // runs whether or not commit was reached.
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        System.out.println("Logging config file updated.");
    }
    
    private void loadToolConfig() {
        // A missing or blank product.home makes getProductHome throw NullPointerException here,
        // which main reports as a failure.
        this.toolConfig = new GenLogConfigToolConfig();
        System.out.printf("  producthome=[%s]%n", toolConfig.getProductHome());
    }
    
    private void loadProductConfig() throws IOException {
        final Path productHome = toolConfig.getProductHome();
        
        // An IOException from load propagates and aborts the run before any database work.
        final ProductConfig productConfig = new ProductConfig(productHome);
        productConfig.load();
        this.productConfig = productConfig;

        System.out.printf("  productvendor=[%s] version=[%s]%n",
                productConfig.getVendor(), productConfig.getVersion());
        System.out.printf("  jdbc=[%s] user=[%s]%n",
                productConfig.getJdbcUrl(), productConfig.getJdbcUser());
        System.out.printf("  logconfigfile=[%s]%n",
                productConfig.getLogConfigFile());
    }

    private void loadHibernate() {
        // Connection settings come from the product config. Only LogConfig and LoggerConfig are
        // mapped, so this session factory knows only those two entities.
        final Configuration hibernateConfig = new Configuration();
        hibernateConfig.addProperties(productConfig.getHibernateProperties());
        hibernateConfig.addAnnotatedClass(LogConfig.class);
        hibernateConfig.addAnnotatedClass(LoggerConfig.class);

        final SessionFactory sessionFactory =
                hibernateConfig.buildSessionFactory();

        txman = new TxManager(sessionFactory);
    }

    private void loadDatabaseAccess() throws SQLException {
        DatabaseAccess databaseAccess = new DatabaseAccess(productConfig);
        // Only the effects of loadDatabaseInfo are relied on; the DatabaseAccess object is not
        // kept in a field.
        databaseAccess.loadDatabaseInfo();
    }
}
