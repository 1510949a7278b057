package BrameLia;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads parameters from parameter files and starts Oracle LogMiner utility for CDC on Oracle database
 * When the user runs the configuration utility to create a new parameter file, the options will be a first-time configuration setup
 */

public class Runner {

    // Static objects shared amongst main Runner class and any objects derived during runtime sadly hindering any
    // possibility of multithreading.
    static Connections connect;
    /**
     * Static and shared by every caller, so one session serves all statements.
     */
    static ExecuteSQL SQLexecutioner;
    static ExecutePLSQL PLSQLexecutioner;
    static ExecuteSQL SQLexecutionerScroll;

    /**
     * static method to execute SQL query without ResultSet isScrollable option
     * @param stmt SQL query to execute
     * @return ResultSet output of SQL query
     * @throws SQLException
     */
    public static ResultSet executeStmt(String stmt) throws SQLException {

        return SQLexecutioner.execute(stmt);
    }

    /**
     * static method to execute SQL query with isScrollable option
     * @param stmt SQL query to execute
     * @return ResultSet output of SQL query
     * @throws SQLException
     */
    public static ResultSet executeStmtScroll(String stmt) throws SQLException {

        return SQLexecutionerScroll.execute(stmt);
    }

    /**
     * static method to execute PL/SQL query
     * @param stmt SQL query to execute
     * @throws SQLException
     */
    public static void executePLSQL(String stmt) throws SQLException {

        PLSQLexecutioner.execute(stmt);
    }

    // Close all of the database resources
    public static void closeEverything() {

        SQLexecutioner.close();
        SQLexecutionerScroll.close();
        PLSQLexecutioner.close();
        connect.closeConnections(true);
    }

    /**
     * Loads parameter file and established database connection
     * @param propFilePath
     * @throws Exception
     */
    public static void initialize(String propFilePath) throws Exception {

        File propFile = new File(propFilePath);
        Properties props = new Properties();
        try (FileReader reader = new FileReader(propFile)) {
            props.load(reader);
        }

        // Merge the loaded properties into the system properties
        Properties allProps = System.getProperties();
        allProps.putAll(props);
        System.setProperties(allProps);
        // For example, /data/miner/.config-miner-ORCL-properties puts stop_file at
        // /data/miner/miner.stop and logs at /data/miner/logs.
        String parentPath = propFile.getAbsoluteFile().getParentFile().getAbsolutePath();

        // Schema file location is under the Avro directory
        String schemaFilePath = Paths.get(System.getProperty("avro_dir"), "schemas", "schemas.txt").toString();
        System.setProperty("schema_path", schemaFilePath);

        // Setting the stop_file location to {parent directory of property file}/miner.stop
        String stopPath = Paths.get(parentPath, "miner.stop").toString();
        System.setProperty("stop_file", stopPath);

        String path = Paths.get(parentPath,"logs").toString();
        if(!new File(path).isDirectory()) {

            new File(path).mkdir();
        }

        // No logger is obtained before this point; the first comes from the Connections created
        // below with logging on.
        System.setProperty("log.path", path);
        System.setProperty("file.separator", File.separator);

        // Create connection to database for use by resources
        String jdbc_driver = System.getProperty("jdbc_driver");
        String db_url = System.getProperty("db_url");
        String sys_user = System.getProperty("sys_user");
        String sys_pass = System.getProperty("sys_pass");
        // A single connection is shared by all three executors; a failure here reaches main, which
        // exits with status 1.
        connect = new Connections(jdbc_driver, db_url, sys_user, sys_pass, true);
        SQLexecutioner = new ExecuteSQL(connect, false);
        SQLexecutionerScroll = new ExecuteSQL(connect, true);
        PLSQLexecutioner = new ExecutePLSQL(connect);
    }

    /**
     * LogMiner main method that starts the session and validates parameters
     * @param args supports two options/sets of arguments. First is the one containing the parameter file argument
     *              second provides configuration options: workDir, dbsid
     */
    public static void main(String[] args) {
        if(args.length == 0) {
            System.out.println("Was an existing file argument passed?");
        }

        else if(args.length == 1) {
            try {
                initialize(args[0]);
            }
            catch(Exception e) {
                System.out.println("Error setting properties: " + e.getMessage());
                // Abort
                System.exit(1);
            }

            Logger log = LoggerFactory.getLogger(Runner.class);

            // Clean up database resources when done
            try {
                // Initialize all components and attributes of LogMiner
                    SplittingMiner splittingMiner = new SplittingMiner();

                // Run the program
                splittingMiner.launcher();
            } finally {
                // Runs even when launcher throws, so database resources are closed either way.
                closeEverything();
                log.debug("All clean :)");
            }
        }

        // Config utility
        else if(args.length == 2) {
            Config config = new Config(args[0], args[1]);
            config.start();
        }

        else {
            System.out.println("Incorrect number of arguments passed");
        }
    }
}
