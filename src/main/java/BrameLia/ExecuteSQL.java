package BrameLia;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SQL queries on the shared connection. With scrollable set, the ResultSets it returns are
 * scroll-insensitive and read-only, which AvroWriter needs for isAfterLast.
 */
public class ExecuteSQL {

    Logger log = LoggerFactory.getLogger(this.getClass());

    private Statement stmt;

    public ExecuteSQL(Connections connect, boolean scrollable) throws SQLException {

        if (scrollable) {

            stmt = connect.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
        else {

            stmt = connect.conn.createStatement();
        }
    }

    /**
     * @param sql SQL query to execute
     * @return ResultSet output of the query
     * @throws SQLException
     */
    public ResultSet execute(String sql) throws SQLException {

        return stmt.executeQuery(sql);
    }

    public void close() {

        try {

            stmt.close();
        }
        catch (SQLException se) {

            log.error("Error closing statement: {}", se.getMessage());
        }
    }
}
