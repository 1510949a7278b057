/*
 * Stand-in for Oracle's JDBC driver, not the real one: it lets BrameLia run where no Oracle
 * server can be had. It takes jdbc:oracle:thin:@HOST:PORT:SID URLs and hands the SQL to an
 * in-memory H2 database named after the SID. Of PL/SQL it knows only the two LogMiner blocks
 * that BrameLia sends, DBMS_LOGMNR.ADD_LOGFILE and DBMS_LOGMNR.START_LOGMNR. The .arc log files
 * it mines are CSV text with the header line
 * SCN,USERNAME,OPERATION,OPERATION_CODE,TABLE_NAME,SQL_REDO,SQL_UNDO,INFO; an empty field is NULL.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.Csv;

public class OracleDriver implements Driver {

    private static final List<String> COLUMNS = List.of("SCN", "USERNAME", "OPERATION", "OPERATION_CODE",
            "TABLE_NAME", "SQL_REDO", "SQL_UNDO", "INFO");

    private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@([^:]+):(\\d+):(\\w+)");

    private static final Pattern ADD_LOGFILE = Pattern.compile(
            "DBMS_LOGMNR\\.ADD_LOGFILE\\(\\s*LOGFILENAME\\s*=>\\s*'((?:[^']|'')*)'\\s*,\\s*OPTIONS\\s*=>\\s*DBMS_LOGMNR\\.(NEW|ADDFILE)\\s*\\)",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern START_LOGMNR = Pattern.compile(
            "DBMS_LOGMNR\\.START_LOGMNR\\(\\s*DICTFILENAME\\s*=>\\s*'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);

    static {

        try {

            DriverManager.registerDriver(new OracleDriver());
        }
        catch (SQLException e) {

            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {

        Matcher m = URL.matcher(url);
        if (!m.matches()) {

            return null;
        }

        try {

            // The host is only resolved, never connected to, unlike the real driver, which opens a
            // network session to the listener at that host and port.
            InetAddress.getByName(m.group(1));
        }
        catch (UnknownHostException e) {

            throw new SQLException("IO Error: Unknown host specified: " + m.group(1));
        }

        // "SYS as sysdba" logs in as SYS
        String user = info.getProperty("user", "").replaceFirst("(?i)\\s+as\\s+sysdba$", "");
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + m.group(3), user, info.getProperty("password", ""));

        // The log files of this session's LogMiner, as ADD_LOGFILE lists them
        List<String> logFiles = new ArrayList<>();

        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {

                    if (method.getName().equals("prepareCall") && ((String) args[0]).toUpperCase().contains("DBMS_LOGMNR.")) {

                        return logMinerCall(h2, logFiles, (String) args[0]);
                    }

                    try {

                        return method.invoke(h2, args);
                    }
                    catch (InvocationTargetException e) {

                        throw e.getCause();
                    }
                });
    }

    // A CallableStatement whose execute() runs the LogMiner block
    private CallableStatement logMinerCall(Connection h2, List<String> logFiles, String block) {

        return (CallableStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CallableStatement.class}, (proxy, method, args) -> {

                    switch (method.getName()) {

                        case "execute":
                            runLogMiner(h2, logFiles, block);
                            return false;
                        case "close":
                            return null;
                        default:
                            throw new SQLFeatureNotSupportedException(method.getName());
                    }
                });
    }

    private void runLogMiner(Connection h2, List<String> logFiles, String block) throws SQLException {

        Matcher add = ADD_LOGFILE.matcher(block);
        Matcher start = START_LOGMNR.matcher(block);

        if (add.find()) {

            String name = add.group(1).replace("''", "'");
            if (!new File(name).isFile()) {

                throw new SQLException("ORA-01284: file " + name + " cannot be opened");
            }
            if (add.group(2).equalsIgnoreCase("NEW")) {

                logFiles.clear();
            }
            logFiles.add(name);
        }
        else if (start.find()) {

            // Only DICTFILENAME is read from START_LOGMNR, so any further arguments such as SCN
            // bounds are ignored and every row of the added files is loaded; the real
            // DBMS_LOGMNR.START_LOGMNR applies such arguments.
            String dictionary = start.group(1).replace("''", "'");
            if (!new File(dictionary).isFile()) {

                throw new SQLException("ORA-01284: file " + dictionary + " cannot be opened");
            }

            try (Statement stmt = h2.createStatement()) {

                stmt.execute("DROP TABLE IF EXISTS V$LOGMNR_CONTENTS");
                stmt.execute("CREATE TABLE V$LOGMNR_CONTENTS (SCN BIGINT, USERNAME VARCHAR, OPERATION VARCHAR, " +
                        "OPERATION_CODE INT, TABLE_NAME VARCHAR, SQL_REDO VARCHAR, SQL_UNDO VARCHAR, INFO VARCHAR)");
            }

            String insert = "INSERT INTO V$LOGMNR_CONTENTS VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement stmt = h2.prepareStatement(insert)) {

                for (String logFile : logFiles) {

                    // Read with H2's CSV reader, the one behind CSVREAD
                    try (ResultSet rows = new Csv().read(logFile, null, null)) {

                        while (rows.next()) {

                            for (int i = 0; i < COLUMNS.size(); i++) {

                                stmt.setString(i + 1, rows.getString(COLUMNS.get(i)));
                            }
                            stmt.executeUpdate();
                        }
                    }
                }
            }
        }
        else {

            // Any other PL/SQL throws here, unlike the real driver, which sends every block to the
            // server to run.
            throw new SQLFeatureNotSupportedException("Not a LogMiner call: " + block);
        }
    }

    @Override
    public boolean acceptsURL(String url) {

        return URL.matcher(url).matches();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {

        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {

        return 0;
    }

    @Override
    public int getMinorVersion() {

        return 0;
    }

    @Override
    public boolean jdbcCompliant() {

        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {

        throw new SQLFeatureNotSupportedException();
    }
}
