package BrameLia;

import java.sql.CallableStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs PL/SQL blocks (begin ... end;) on the shared connection.
 */
public class ExecutePLSQL {

    Logger log = LoggerFactory.getLogger(this.getClass());

    private Connections connect;

    // The block last run, closed when the next one is prepared or on close()
    private CallableStatement stmt;

    public ExecutePLSQL(Connections connect) {

        this.connect = connect;
    }

    /**
     * @param block PL/SQL block to execute
     * @throws SQLException
     */
    public void execute(String block) throws SQLException {

        close();
        stmt = connect.conn.prepareCall(block);
        stmt.execute();
    }

    public void close() {

        try {

            if (stmt != null) {

                stmt.close();
            }
        }
        catch (SQLException se) {

            log.error("Error closing statement: {}", se.getMessage());
        }
    }
}
