/*
 * Drives BrameLia end to end through Runner. The setup dialogue runs in this JVM with scripted
 * standard input. Mining runs go in a child JVM, which a miner.stop file ends. LogMiner and
 * SplittingMiner are also called directly after Runner.initialize, and those tests call
 * Runner.closeEverything in a finally block. Each test builds its inputs under a fresh temporary
 * directory: a property file from propFile and extractor directories of CSV .arc logs from
 * extractor. It then checks what was written: Avro files, renamed directories, schemas.txt and the
 * log.
 */
package BrameLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.specific.SpecificDatumReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of BrameLia, run through Runner against the Oracle stand-in in stubs/.
 */
class RunnerTest {

    /**
     * Each .arc file starts with this line, because the driver in stubs looks up every column of a
     * log row by these names.
     */
    private static final String HEADER = "SCN,USERNAME,OPERATION,OPERATION_CODE,TABLE_NAME,SQL_REDO,SQL_UNDO,INFO\n";

    /**
     * JUnit creates a new directory for each test, so extractor directories and property files
     * never carry over from one test to the next.
     */
    @TempDir
    Path tmp;

    // Runs Runner.main in this JVM with the given standard input, returns what it printed
    private String setup(String input, String... args) {

        // The real streams are kept so that the finally block restores them even when main throws;
        // otherwise every later test in this JVM would read and print through the swapped streams.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            System.setOut(new PrintStream(printed));
            Runner.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString();
    }

    // Starts Runner.main in a JVM of its own
    private Process start(String... args) throws Exception {

        // Uses the java executable and class path of this test JVM, so the child finds the test
        // classes and the driver in stubs, and the tests can check its exit code.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().get(),
                "-cp", System.getProperty("java.class.path"), "BrameLia.Runner"));
        cmd.addAll(List.of(args));
        // Standard error is merged into standard output, so reading getInputStream collects both
        // streams.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    private Properties load(Path file) throws Exception {

        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            props.load(in);
        }
        return props;
    }

    // A property file for the mining run, SID given by the test
    private Path propFile(String sid, String extra) throws Exception {

        Files.createDirectories(tmp.resolve("dict"));
        Files.createDirectories(tmp.resolve("avro"));
        // Same place and name that the setup dialogue writes,
        // <dir>/miner/.config-miner-<sid>-properties, as the first test shows when it loads that
        // path.
        Path file = Files.createDirectories(tmp.resolve("miner")).resolve(".config-miner-" + sid + "-properties");
        Files.writeString(file, "dict_dir=" + tmp.resolve("dict") + "\ninterval=0\navro_dir=" + tmp.resolve("avro")
                + "\njdbc_driver=oracle.jdbc.driver.OracleDriver\nfetch=2\nsys_user=sys as sysdba\nsys_pass=pw\n"
                + "db_url=jdbc:oracle:thin:@localhost:1521:" + sid + "\nuser=" + System.getProperty("user.name") + "\n"
                + extra);
        return file;
    }

    // An extractor directory with the given archived logs, and a dictionary if asked
    private Path extractor(String name, boolean dictionary, String... arcs) throws Exception {

        // The directory is named extractor-<low>_<high>, and the mining test expects it renamed
        // with a _read suffix once mined; logs are named 0.arc, 1.arc and so on.
        Path dir = Files.createDirectories(tmp.resolve("dict").resolve(name));
        if (dictionary) {
            // An empty file is enough, since the driver in stubs only checks that the dictionary
            // is a regular file.
            Files.writeString(dir.resolve("dictionary.ora"), "");
        }
        for (int i = 0; i < arcs.length; i++) {
            Files.writeString(dir.resolve(i + ".arc"), HEADER + arcs[i]);
        }
        return dir;
    }

    @Test
    void setupFirstTimeAsksAgainThenWritesTheFile() throws Exception {

        // The process id makes the SID unique, and the SID names the in-memory database the driver
        // opens.
        String sid = "T" + ProcessHandle.current().pid();
        // The started process is destroyed in the finally block, even when an assertion fails.
        Process instance = new ProcessBuilder("stubs/start-instance", sid).start();
        try {
            // Each line answers one prompt in turn: the bad directory, the word ten and the
            // unknown host each draw the message asserted below and are asked again, so the valid
            // answer follows each of them.
            String printed = setup("/no/such/dir\n" + tmp + "\nten\n5\n" + tmp + "\nno-such-host.invalid\nsys\npw\n\nsys\npw\n",
                    tmp.toString(), sid);

            assertTrue(printed.contains("Directory is invalid"), printed);
            assertTrue(printed.contains("Incorrect numerical value"), printed);
            assertTrue(printed.contains("Unknown host specified: no-such-host.invalid"), printed);
            assertTrue(printed.endsWith("Setup is complete\n"), printed);
            Properties props = load(tmp.resolve("miner").resolve(".config-miner-" + sid + "-properties"));
            assertEquals(tmp.toString(), props.getProperty("dict_dir"));
            assertEquals("5", props.getProperty("interval"));
            assertEquals(tmp.toString(), props.getProperty("avro_dir"));
            assertEquals("oracle.jdbc.driver.OracleDriver", props.getProperty("jdbc_driver"));
            // No answer sets fetch, so 10000 is the value written when it is not asked.
            assertEquals("10000", props.getProperty("fetch"));
            assertEquals("sys as sysdba", props.getProperty("sys_user"));
            assertEquals("pw", props.getProperty("sys_pass"));
            assertEquals("jdbc:oracle:thin:@localhost:1521:" + sid, props.getProperty("db_url"));
            assertEquals(System.getProperty("user.name"), props.getProperty("user"));
        } finally {
            instance.destroy();
        }
    }

    @Test
    void setupWithTheFileThereAsksOnlyTheInterval() throws Exception {

        Path file = propFile("ORCL", "");
        Properties before = load(file);

        // "ten" is rejected and asked again, and the empty line then takes the bracketed default
        // [0], which the existing file already holds.
        String printed = setup("ten\n\n", tmp.toString(), "ORCL");

        assertEquals("Welcome to LogMiner configuration utility\nHow often should LogMiner run (in minutes)? [0] "
                + "Incorrect numerical value\nHow often should LogMiner run (in minutes)? [0] Setup is complete\n", printed);
        // Properties.equals compares every key and value, so nothing in the file was rewritten
        // differently.
        assertEquals(before, load(file));
    }

    @Test
    void miningRunWritesAvroFilesAndKeepsFailedDirectoriesForTheNextPass() throws Exception {

        Path file = propFile("MINE", "");
        // No logs at all: the directory should still be renamed with _read.
        extractor("extractor-100_110", true);
        // There is no dictionary.ora, so START_LOGMNR fails and the directory must stay under its
        // old name.
        extractor("extractor-200_210", false, "205,HR,INSERT,1,JOBS,insert,delete,\n");
        Path unreadable = extractor("extractor-250_260", true, "255,HR,INSERT,1,JOBS,insert,delete,\n");
        // A link to a file that does not exist is not a regular file, so ADD_LOGFILE fails for
        // this directory.
        Files.createSymbolicLink(unreadable.resolve("1.arc"), tmp.resolve("removed.arc"));
        // SCNs above 2147483647 must pass through as long, both in the directory name and in the
        // row.
        extractor("extractor-3000000000_3000000100", true, "3000000050,HR,INSERT,1,JOBS,big,big,\n");
        // The doubled quotes in the CSV field read back as single quotes; SYS row 310 and row 450,
        // above the upper bound 400, are not expected in the output.
        extractor("extractor-300_400", true,
                "300,Scott,INSERT,1,EMP,\"insert into \"\"EMP\"\" values ('1');\",delete,\n310,SYS,INSERT,1,OBJ$,x,y,\n",
                "320,HR,UPDATE,3,JOBS,update,update,\n330,SCOTT,DELETE,2,,delete,insert,\n450,HR,DELETE,2,JOBS,x,y,\n");
        Path schemas = Files.createDirectories(tmp.resolve("avro").resolve("schemas")).resolve("schemas.txt");
        // An existing schemas list that the run must keep and extend.
        Files.writeString(schemas, "old\nhr\n");

        Process run = start(file.toString());
        // Polls every 100 ms for at most 300 rounds, about 30 seconds, until the last directory is
        // renamed; a timeout is not an error here, because the directory assertion below then
        // fails.
        for (int i = 0; i < 300 && !tmp.resolve("dict").resolve("extractor-300_400_read").toFile().exists(); i++) {
            Thread.sleep(100);
        }
        // The stop file ends the run, which must exit with 0 within 30 seconds.
        Files.writeString(tmp.resolve("miner").resolve("miner.stop"), "");
        assertTrue(run.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, run.exitValue());

        String[] dirs = tmp.resolve("dict").toFile().list();
        // The names sort as strings, so extractor-3000000000_… comes before extractor-300_400
        // because '0' sorts before '_'.
        Arrays.sort(dirs);
        assertEquals(List.of("extractor-100_110_read", "extractor-200_210", "extractor-250_260",
                "extractor-3000000000_3000000100_read", "extractor-300_400_read"), List.of(dirs));

        List<String> rows = new ArrayList<>();
        File[] avros = tmp.resolve("avro").resolve("avros").toFile().listFiles();
        Arrays.sort(avros);
        for (File avro : avros) {
            List<Long> scns = new ArrayList<>();
            try (DataFileReader<Row> reader = new DataFileReader<>(avro, new SpecificDatumReader<>(Row.class))) {
                for (Row row : reader) {
                    scns.add(row.getScn());
                    rows.add(row.getScn() + " " + row.getUsername() + " " + row.getOperation() + " "
                            + row.getTablename() + " " + row.getSqlredo() + " " + row.getInfo());
                }
            }
            // The property file sets fetch=2, and no Avro file may hold more than two rows.
            assertTrue(scns.size() <= 2);
            // File names carry the first and last SCN of their rows, e.g. rows 320 and 330 give
            // miner_<n>_320_330.avsc.
            assertTrue(avro.getName().matches("miner_\\d+_" + scns.get(0) + "_" + scns.get(scns.size() - 1) + "\\.avsc"),
                    avro.getName());
            assertEquals("rwxrw----", PosixFilePermissions.toString(Files.getPosixFilePermissions(avro.toPath())));
            assertEquals(System.getProperty("user.name"), Files.getOwner(avro.toPath()).getName());
        }
        // Usernames arrive in lower case, and empty CSV fields such as INFO and the table name of
        // row 330 read back as null; the directories whose setup failed add no rows.
        assertEquals(List.of("3000000050 hr INSERT JOBS big null", "300 scott INSERT EMP insert into \"EMP\" values ('1'); null",
                "320 hr UPDATE JOBS update null", "330 scott DELETE null delete null"), rows);
        // scott is appended once and hr is not written again.
        assertEquals(List.of("old", "hr", "scott"), Files.readAllLines(schemas));
        assertTrue(tmp.resolve("miner").resolve("logs").resolve("miner.log").toFile().length() > 0);
    }

    @Test
    void customSelectionKeepsTheScnRangeWithAndWithoutWhere() throws Exception {

        Path dir = extractor("extractor-300_400", true,
                "290,HR,INSERT,1,JOBS,x,y,\n300,SYS,INSERT,1,OBJ$,x,y,\n400,HR,UPDATE,3,JOBS,x,y,\n410,HR,DELETE,2,JOBS,x,y,\n");
        // The custom select has no where clause, yet only rows inside the 300 to 400 range may
        // come back.
        Runner.initialize(propFile("SELECT", "select_stmt=SELECT SCN FROM V$LOGMNR_CONTENTS\n").toString());
        try {
            // Both bounds are inclusive: 300 and 400 are kept, 290 and 410 are dropped.
            assertEquals(List.of(300L, 400L), scns(LogMiner.execute(300, 400, dir.toString())));

            // The system property changes the query on the next call, as the different result
            // shows; the SYS row 300 now falls out.
            System.setProperty("select_stmt", "SELECT SCN FROM V$LOGMNR_CONTENTS where USERNAME = 'HR'");
            assertEquals(List.of(400L), scns(LogMiner.execute(300, 400, dir.toString())));
        } finally {
            // Cleared so that later tests in this JVM do not run the filtered query.
            System.clearProperty("select_stmt");
            Runner.closeEverything();
        }
    }

    private List<Long> scns(ResultSet rs) throws Exception {

        List<Long> scns = new ArrayList<>();
        while (rs.next()) {
            scns.add(rs.getLong("SCN"));
        }
        rs.close();
        return scns;
    }

    @Test
    void aDirectoryWhoseAvroFileCannotBeWrittenIsKeptForTheNextPass() throws Exception {

        Path dir = extractor("extractor-300_400", true, "300,HR,INSERT,1,JOBS,x,y,\n");
        Runner.initialize(propFile("NOAVRO", "").toString());
        // Points the Avro output at a directory that does not exist, so writing the file fails.
        System.setProperty("avro_dir", tmp.resolve("missing").toString());
        try {
            ArrayList<String> dirsToMine = new ArrayList<>(List.of(dir.toString()));
            new SplittingMiner().execute(dirsToMine);
            // After the failed write, no path is left in the list that was passed in.
            assertEquals(List.of(), dirsToMine);
        } finally {
            Runner.closeEverything();
        }
    }

    @Test
    void stopFileBeforeAPassMinesNothing() throws Exception {

        Path file = propFile("STOP", "");
        extractor("extractor-300_400", true, "300,HR,INSERT,1,JOBS,x,y,\n");
        // The stop file exists before the process starts.
        Files.writeString(tmp.resolve("miner").resolve("miner.stop"), "");

        Process run = start(file.toString());

        assertTrue(run.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, run.exitValue());
        // The directory keeps its name and no avros directory is created, so no pass ran.
        assertTrue(tmp.resolve("dict").resolve("extractor-300_400").toFile().isDirectory());
        assertFalse(tmp.resolve("avro").resolve("avros").toFile().exists());
    }

    @Test
    void misuseIsReported() throws Exception {

        // With no arguments and with three, main prints a usage message and returns, so both cases
        // can run in this JVM.
        assertEquals("Was an existing file argument passed?\n", setup(""));
        assertEquals("Incorrect number of arguments passed\n", setup("", "a", "b", "c"));

        // A property file that does not exist must end the child with exit code 1.
        Process run = start(tmp.resolve("missing").toString());
        String printed = new String(run.getInputStream().readAllBytes());
        assertTrue(run.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, run.exitValue());
        assertTrue(printed.startsWith("Error setting properties: "), printed);

        Path file = propFile("NODICT", "");
        // Files.delete succeeds only because dict is still empty here, and a missing dictionary
        // directory must also give exit code 1.
        Files.delete(tmp.resolve("dict"));
        run = start(file.toString());
        printed = new String(run.getInputStream().readAllBytes());
        assertTrue(run.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, run.exitValue(), printed);
    }
}
