package BrameLia;

import java.io.File;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class includes static methods to manipulate LogMiner and read data from Oracle Redo and Archive logs
 */
public class LogMiner {

    /**
     * Add new archive file to be analyzed by LogMiner
     * @param name filename to add to mining session
     * @param first whether it's the first file to be appended(or rather existing file in LogMiner is flushed)
     * @throws SQLException
     */
    private static void addLogFile(String name, boolean first) throws SQLException {

        String sql;
        Logger log = LoggerFactory.getLogger(LogMiner.class);

        // Quotes in the file name are doubled so it stays inside the PL/SQL string literal
        String quotedName = name.replace("'", "''");

        // NEW starts a fresh list of log files, ADDFILE appends to it
        if(first) {

            sql = "begin DBMS_LOGMNR.ADD_LOGFILE( LOGFILENAME => '" + quotedName + "', OPTIONS => DBMS_LOGMNR.NEW); " +
                    "end;";
        }
        else {

            sql = "begin DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => '" + quotedName + "', OPTIONS => DBMS_LOGMNR.ADDFILE); " +
                    "end;";
        }

        // Failures are logged and passed on, so the directory is not mined without this file.
        try {

            Runner.executePLSQL(sql);

            log.info("Added file to DBMS_LOGMNR: {} FirstFile: {}", name, first);
        }
        catch (SQLException e) {

            log.error("Problem adding file to DBMS_LOGMNR: {} FirstFile: {}", name, first);
            throw e;
        }
    }

    /**
     * Main method that starts the LogMiner procedure
     * @param startSCN start system change number
     * @param endSCN end system change number
     * @param dName directory to mine files from
     * @return the resulting ResultSet containing data from LogMiner, or null when no archive file is found
     * @throws SQLException
     */
    public static ResultSet execute(long startSCN, long endSCN, String dName) throws SQLException {

        try {

            Logger log = LoggerFactory.getLogger(LogMiner.class);

            String selectionStatement = System.getProperty("select_stmt");

            // To begin session and flush old records
            boolean firstFile = true;

            String sql;

            // If dName is not a readable directory, listFiles gives null, the loop throws, and
            // the error is passed on.
            File[] files = new File(dName).listFiles();
            for (final File fName : files) {

                log.info("Processing file: {}", fName.getAbsolutePath());

                // Avoids 'directory is not archivelog'
                if (!fName.isDirectory() && fName.getName().contains(".arc")) {

                    addLogFile(fName.getAbsolutePath(), firstFile);
                    firstFile = false;
                }
            }

            // No archive log files were found in the directory
            if (firstFile) {

                log.error("No files were added to mine");
                return null;
                }

            log.info("Starting DBMS_LOGMNR...");

            // Make LogMiner queryable
            sql = "BEGIN DBMS_LOGMNR.START_LOGMNR(" +
                    "DICTFILENAME => '" + Paths.get(dName, "dictionary.ora").toString().replace("'", "''") + "', " +
                    "OPTIONS => DBMS_LOGMNR.COMMITTED_DATA_ONLY); END;";

            Runner.executePLSQL(sql);

            log.info("DBMS_LOGMNR started.");

            if(selectionStatement != null && !selectionStatement.equals("default")) {

                sql = selectionStatement;

                // Any "where", in any case, makes the SCN range an AND clause. For example,
                // "SELECT * FROM V$LOGMNR_CONTENTS" with 100 and 200 becomes "... WHERE SCN >= 100
                // AND SCN <= 200".
                if(sql.toLowerCase().contains("where")) {
                    sql += " AND SCN >= " + startSCN + " AND SCN <= " + endSCN;
                }

                else {
                    sql += " WHERE SCN >= " + startSCN + " AND SCN <= " + endSCN;
                }

                log.info("Using custom selection statement: {}", sql);
            }

            else {

                sql = "SELECT SCN, USERNAME, OPERATION, TABLE_NAME, SQL_REDO, SQL_UNDO, INFO " +
                        "FROM V$LOGMNR_CONTENTS WHERE " +
                        "USERNAME != 'SYS' AND USERNAME != 'UNKNOWN' AND (INFO != 'INTERNAL' OR INFO IS NULL) " +
                        "AND OPERATION_CODE IN (1,2,3,5,6,7,9,10,11,25,28,34,68,70,71,36) " +
                        "AND SCN >= " + startSCN + " AND SCN <= " +
                        endSCN;

                log.info("Using default selection statement: {}", sql);
            }

            // Execute query
            log.info("Retrieving ResultSet");
            // Scrollable because AvroWriter relies on isAfterLast, which JDBC leaves optional for
            // forward-only result sets.
            return Runner.executeStmtScroll(sql);
        }

        catch(Exception e) {

            Logger log = LoggerFactory.getLogger(LogMiner.class);

            log.error(e.toString());
            throw e;
        }

    }
}
