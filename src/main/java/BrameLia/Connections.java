/*
 * Opens one JDBC connection at construction, after loading the driver class by name, and closes it
 * on request; errors while opening are logged and rethrown, while errors while closing are logged
 * and swallowed.
 */
package BrameLia;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connections {

    /**
     * Set only when the constructor gets logging true; every log call is guarded by a logging
     * flag.
     */
    Logger log;

    public Connection conn = null;

    public Connections(String name, String url, String uName, String pWord, boolean logging) throws Exception {

        if (logging) {

            log = LoggerFactory.getLogger(this.getClass());
        }

        establishConnection(name, url, uName, pWord, logging);
    }

    private void establishConnection(String name, String url, String uName, String pWord, boolean logging)
            throws Exception {

        //Loading the Driver, Open connection
        try {

            // Loading the class lets the driver register with DriverManager before getConnection
            // looks it up.
            Class.forName(name);

            if (logging) {

                log.info("Opening database connection...");
            }

            conn = DriverManager.getConnection(url, uName, pWord);
        }
        catch (SQLException se) {

            if (logging) {

                log.error("Error opening database connection: {}", se.getMessage());
            }
            // The new exception keeps only the message, not the SQL state, vendor code or cause.
            throw new SQLException(se.getMessage());
        }
        catch (ClassNotFoundException e) {

            if (logging) {

                log.error("ClassNotFoundException: {}", e.getMessage());
            }
            throw new ClassNotFoundException(e.toString());
        }
    }

    public void closeConnections(boolean logging) {

        try {

            if (conn != null) {

                conn.close();
            }

            if (logging) {

                log.info("Successfully closed database connection");
            }
        }
        catch (SQLException se) {

            if (logging) {

                log.error("Error closing database connection: {}", se.getMessage());
            }
        }
    }
}
