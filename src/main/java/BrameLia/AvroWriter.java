package BrameLia;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.avro.file.DataFileWriter;
import org.apache.avro.specific.SpecificDatumWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroWriter {

    public static void freshFile(File file) {

        Logger log = LoggerFactory.getLogger(AvroWriter.class);

        try {

            // Avro schema file
            if(file.exists()) {

                log.info("Deleting file {}", file.getAbsolutePath());
                file.delete();
            }
            log.info("Creating file {}", file.getAbsolutePath());
            file.createNewFile();
        }

        catch (Exception e) {

            log.error(e.toString());
        }
    }

    /**
     * Drains rs into a series of Avro files under {avro_dir}/avros, each holding up to
     * Integer.parseInt(fetch) rows. For example, 25000 rows with fetch 10000 give files of 10000,
     * 10000 and 5000 rows. Returns the distinct lowercase usernames in first-seen order. The
     * current row is read before the first next(), so rs must already be positioned on a row.
     * An error is passed on once the open Avro file and rs are closed.
     */
    public static ArrayList<String> serialize(ResultSet rs) throws SQLException, IOException {

        Logger log = LoggerFactory.getLogger(AvroWriter.class);

        ArrayList<String> schemas = new ArrayList<>();
        long lastMinedSCN;

        String filePath = Paths.get(System.getProperty("avro_dir"), "avros").toString();

        File file = new File(filePath);

        // Make sure that Avro directory exists
        if(!file.isDirectory()) {
            log.info("Creating Avro directory at {}", filePath);
            // mkdir creates only the last level, so avro_dir itself must already exist.
            file.mkdir();
        }
        else {
            log.info("Avro directory at {} already exists", filePath);
        }

        String fetch = System.getProperty("fetch");


        // Create a DatumWriter so that FileWriter can create new files
        SpecificDatumWriter<Row> writer = new SpecificDatumWriter<>(Row.class);
        DataFileWriter<Row> rowDataFileWriter = null;

            try {

                while (rs != null && !rs.isAfterLast()) {

                    rowDataFileWriter = new DataFileWriter<>(writer);

                    // Current time for avro naming
                    long unixTime = System.currentTimeMillis() / 1000L;

                    // Generate initial file name, use for future initFileName renames
                    String baseFileName = Paths.get(filePath, "miner_" + unixTime + "_" + rs.getLong("SCN")).toString();

                    // Avro schema file
                    String initFileName = baseFileName + "_.avsc";

                    File toWrite = new File(initFileName);
                    freshFile(toWrite);

                    rowDataFileWriter.create(Row.getClassSchema(), toWrite);

                    // Reset per file so the final name reflects only this file's rows.
                    lastMinedSCN = 0;

                    log.info("Adding rows to new Avro file {}", initFileName);

                    // For each row
                    int i = 1;
                    // Advancing past the last row leaves rs after the last row, which ends both
                    // this loop and the outer one.
                    while (i <= Integer.parseInt(fetch) && !rs.isAfterLast()) {

                        lastMinedSCN = rs.getLong("SCN");
                        String username = rs.getString("username");
                        // Lowercased so schemas keeps one entry per user whatever the case in the
                        // log.
                        username = username.toLowerCase();

                        // Current list of schemas
                        if (!schemas.contains(username)) {

                            log.info("Adding {} to schema list...", username);
                            schemas.add(username);
                        }

                        Row row = Row.newBuilder()
                                .setScn(lastMinedSCN)
                                .setUsername(username)
                                .setOperation(rs.getString("operation"))
                                .setTablename(rs.getString("table_name"))
                                .setSqlredo(rs.getString("sql_redo"))
                                .setSqlundo(rs.getString("sql_undo"))
                                .setInfo(rs.getString("info"))
                                .build();

                        // Write rs row to current Avro file
                        rowDataFileWriter.append(row);
                        rs.next();
                        i++;
                    }

                    log.info("Wrote up to SCN {} in Avro file", lastMinedSCN, initFileName);
                    String finFileName = baseFileName + "_" + lastMinedSCN + ".avsc";

                    File toRead = new File(finFileName);
                    // Closing flushes the Avro container before the rename below.
                    rowDataFileWriter.close();

                    // We now have the last SCN we mined for the file, so rename to new format
                    log.info("Renaming Avro file {} to {}", initFileName, finFileName);
                    toWrite.renameTo(toRead);

                    setPermissions(toRead);

                    log.info("Renaming successful");
                }

            } catch (Exception e) {
                log.error(e.toString());
                throw e;
            }

            // After all rows have been written, close the ResultSet
            finally {
                try {
                    // Closing a finished file again does nothing
                    if (rowDataFileWriter != null) {
                        rowDataFileWriter.close();
                    }
                    log.info("Closing ResultSet");
                    rs.close();
                }
                catch (Exception e) {
                    log.error("Error closing ResultSet: {}", e.toString());
                    e.printStackTrace();
                }
            }
            return schemas;
    }

    /**
     * Gives the file to the OS account in the "user" property with mode 0760, i.e. owner rwx,
     * group rw, others nothing. Each failure logs and returns, so a failed owner change leaves the
     * mode untouched.
     */
    private static void setPermissions(File file) {

        Logger log = LoggerFactory.getLogger(AvroWriter.class);

        log.info("Setting permissions...");
        // Written at setup from Config.getOraUser.
        String own = System.getProperty("user");
        UserPrincipal owner;
        Set<PosixFilePermission> perms = new HashSet<>();

        if(own != null) {

            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_WRITE);

            try {

                owner = FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(own);
                log.info("Found owner by name {}", own);
            }
            catch (IOException e) {

                log.error("Error finding owner by name {}: {}", own, e.toString());
                return;
            }

            try {
                Files.setOwner(file.toPath(), owner);
                log.info("Successfully set owner to {} for {}", own, file.toString());
            }
            catch (IOException e) {

                log.error("Error setting owner to {} for {}: {}", own, file.toString(), e.toString());
                return;
            }

            try {
                Files.setPosixFilePermissions(file.toPath(), perms);
                log.info("Successfully set permissions to 0760 for {}", file.toString());
            }
            catch (IOException e) {

                log.error("Error setting permissions for {}: {}", file.toString(), e.toString());
                return;
            }

        }

        // No permissions needed
        else {

                log.info("No permissions to be set. User property is null...");
        }
    }
}
