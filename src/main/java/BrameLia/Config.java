package BrameLia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Scanner;

/**
 * class for LogMiner configuration
 */

class Config {
    // Working directory
    private String workDir;
    // Oracle  Database SID
    private String dbsid;
    // parameter file absolute path
    private String propFilePath;
    // connection string used to connect the source database
    private String conString;
    // check whether the the properties file exists or not
    private boolean fileExists = false;
    // used to read user input
    private Scanner in;
    //Oracle JDBC Driver
    private final String jdbcDriver = "oracle.jdbc.driver.OracleDriver";

    /**  Initialize constructor with the values entered by user
     * @param workDir
     * @param dbsid
     */
    Config(String workDir, String dbsid) {
        this.workDir = workDir;
        this.dbsid = dbsid;
    }

    //Start configuring parameter file
    void start() {
        System.out.println("Welcome to LogMiner configuration utility");
        // Normalize workDir, e.g. a trailing slash at the end of the workdir param
        workDir = Paths.get(workDir).toString();
        // For example, workDir /data and dbsid ORCL give
        // /data/miner/.config-miner-ORCL-properties.
        propFilePath = Paths.get(workDir, "miner",".config-miner-" + dbsid + "-properties").toString();

        if (new File(propFilePath).exists()) {
            fileExists = true;
        }

        // read user input
        in = new Scanner(System.in);

        try {
            getProps();
            System.out.println("Setup is complete");
        } catch (IOException e) {
            System.out.println("Something went wrong: " + e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    // read the parameters values from user and validate them
    private void getProps() throws Exception {

        Properties props = new Properties();
        // Primary properties
        String intervalMessage = "How often should LogMiner run (in minutes)?";
        String userMessage = "Username?";
        String passMessage = "Password?";
        String dictMessage = "Dictionary/Archived log directory (shared volume)?";
        String avroMessage = "Avro file directory (shared volume)?";
        String hostMessage = "Destination database host?";

        // if properties file exists
        if (fileExists) {

            try (FileInputStream in = new FileInputStream(propFilePath)) {
                props.load(in);
            }

            props.setProperty("interval", replaceIntVal(intervalMessage, props.getProperty("interval")));
        }
        else {
            props.setProperty("dict_dir", newDirVal(dictMessage));
            props.setProperty("interval", newIntVal(intervalMessage));
            props.setProperty("avro_dir", newDirVal(avroMessage));
            props.setProperty("jdbc_driver", jdbcDriver);
            props.setProperty("fetch", "10000");

            String user;
            String pass;

            // To loop until correct connection credentials provided
            do {

                conString = dbString(hostMessage);
                // The suffix stays in the stored sys_user and is passed as the login user on every
                // connection.
                user = newPropVal(userMessage) + " as sysdba";
                pass = newPropVal(passMessage);
            } while (!validCon(conString, user, pass));

            props.setProperty("sys_user", user);
            props.setProperty("sys_pass", pass);
            props.setProperty("db_url", conString);
            // If no matching pmon process is found this throws, and no property file is written.
            props.setProperty("user", getOraUser());


            // create the parent directory if not exists
            File parentdir = new File(propFilePath).getParentFile();
            if(!parentdir.exists()){
                parentdir.mkdirs();
            }
        }

        // Rewrites the whole file from props, which holds the loaded values when the file already
        // existed.
        FileOutputStream out = new FileOutputStream(propFilePath);
        props.store(out, null);
        out.close();
    }

    // check the connectivity to database using jdbc driver
    private boolean validCon(String conString, String user, String pass) {

        try {

            Connections connect = new Connections(jdbcDriver, conString, user, pass, false);
            connect.closeConnections(false);
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
        return true;
    }

    private String dbString(String hostMessage) {

        String host = replacePropVal(hostMessage, "localhost");

        // For example, host db1 and SID ORCL give jdbc:oracle:thin:@db1:1521:ORCL; empty input
        // keeps localhost.
        return "jdbc:oracle:thin:@" + host + ":1521:" + dbsid;
    }

    /** Grab **system** username that is running Oracle database
     * @return username running Oracle DB
     * @throws Exception if no process with the corresponding Oracle SID is found
     */
    private String getOraUser() throws Exception {
        /* This works for Unix based systems where processes contain the ora_pmon_<SID> name
	   ps -eaf | grep pmon
	   ec2-user 12427 12367  0 20:12 pts/0    00:00:00 grep pmon
	   oracle    1943 23514  0 15:06 ?        00:00:02 ora_pmon_ORCL233
	*/
        String cmd = "ps -eaf | grep pmon | awk '{print $1,$8}'";

        ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", cmd);
        Process proc = pb.start();

        BufferedReader stdOutput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

        String line;
        while ((line = stdOutput.readLine()) != null) {

            if (line.endsWith(dbsid)) {
                return line.split("\\s+")[0];
            }
        }

        throw new Exception("Could not get system user running database");
    }

    // read values for properties
    private String newPropVal(String message) {

        String propval;
        message = message.trim();

        System.out.print(message + " ");

        // Blank lines are read again without printing the prompt again.
        while(true) {

            propval = in.nextLine();

            if (!propval.isEmpty()) {
                break;
            }
        }
        return propval;
    }

    // read value for interval property, validation is done here
    private String newIntVal(String message) {

        // Must be a valid integer
        message = message.trim();
        String propval;
        while (true) {

            System.out.print(message + " ");

            propval = in.nextLine();

            try {

                // Only checks that the text parses as an int; zero and negative values pass.
                Integer.parseInt(propval);
                break;
            }
            catch (NumberFormatException ex) {

                System.out.println("Incorrect numerical value");
            }
        }
        return propval;
    }

    // Read value for dictionary and archive directories, Validation is done here
    private String newDirVal(String message) {

        message = message.trim();

        while (true) {

            System.out.print(message + " ");

            String propval = in.nextLine();

            File testFile = new File(propval);

            if (testFile.isDirectory()) {

                // Stored as an absolute path so the value does not depend on the working directory
                // at run time.
                return testFile.getAbsolutePath();
            }

            System.out.println("Directory is invalid");

        }
    }

    // Check the user input for interval property and return provided value or initial value
    private String replaceIntVal(String message, String propval) {

        message = message.trim();
        String newPropVal;

        while (true) {

            System.out.print(message + " [" + propval + "] ");
            newPropVal = in.nextLine();

            // Empty input keeps the current value; anything else must parse as an int.
            if (newPropVal.isEmpty()) {
                return propval;
            }

            try {

                Integer.parseInt(newPropVal);
                break;
            } catch (NumberFormatException ex) {

                System.out.println("Incorrect numerical value");
            }
        }
        return newPropVal;
    }

    /**
     * No validation; empty input returns the given default.
     */
    private String replacePropVal(String message, String propval) {

        message = message.trim();

        System.out.print(message + " [" + propval + "] ");

        String newPropVal = in.nextLine();

        if (newPropVal.isEmpty()) {

            return propval;
        }
        return newPropVal;
    }
}
