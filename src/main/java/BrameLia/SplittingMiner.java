package BrameLia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplittingMiner {
	
	Logger log = LoggerFactory.getLogger(this.getClass());
		
	/**
	 * The last SCN follows the first "extractor-" and the first underscore, e.g.
	 * "extractor-100_200" gives 200.
	 */
	private long getLastSCN(String dName) {
		
		dName = dName.split("extractor-")[1];
		long lastScn = Long.parseLong(dName.split("_")[1]);
		log.info("Registered last SCN as {}", lastScn);
		return lastScn;
	}
	
	/**
	 * The first SCN sits between "extractor-" and the next underscore, e.g. "extractor-100_200"
	 * gives 100.
	 */
	private long getFirstSCN(String dName) {
		
		dName = dName.split("extractor-")[1];
		long firstScn = Long.parseLong(dName.split("_")[0]);
		log.info("Registered first SCN as {}", firstScn);
		return firstScn;
	}
	
	/**
	 * Only the file's existence is checked and it is never deleted, so it stops every later run
	 * until it is removed by hand.
	 */
	private boolean stopRequested() {
		
		File stopFile = new File(System.getProperty("stop_file"));
		if(stopFile.exists()){
			log.info("Stop file detected at: {}", stopFile.getAbsolutePath());
			log.info("Exiting");
			return true;
		}
		else {
			log.info("No stop file detected at: {}", stopFile.getAbsolutePath());
			return false;
		}
	}
	
	public void launcher() {
		
		// Gets parameters/properties
		String dictDir = System.getProperty("dict_dir");
		String interval = System.getProperty("interval");
		int intervalInt = Integer.parseInt(interval);
		// The interval is in minutes, e.g. 5 gives 300000 ms of sleep between passes.
		long intervalMillis = intervalInt * 60000;
		
		try{
			while (true) {
				
				log.info("Entering program loop");
				
				if(this.stopRequested()) {
					break;
				}
				
				File[] files = new File(dictDir).listFiles();
				log.info("Indexed all files and directories within {}", dictDir);
				// Sorting makes directories get mined in name order from one pass to the next.
				Arrays.sort(files);
				ArrayList<String> dirsToMine = new ArrayList<>();
				
				// Adds valid files to dirsToMine
				for(File file : files) {
					String dName = file.getName();
					// The "_read" suffix marks directories already mined, so they are skipped
					// here.
					if(dName.contains("_") && dName.contains("extractor-") && file.isDirectory() && !dName.contains("_read")) {
						log.info("Adding directory to mining list: {}", file.getAbsolutePath());
						dirsToMine.add(file.getAbsolutePath());
					}
					else {
						log.info("File/directory ignored: {}", file.getAbsolutePath());
					}
				}
				log.info("List of files to mine is fully compiled");
				
				// Mines the listed directories; those that fail are dropped from the list, so they
				// are not renamed and are mined again on the next pass
				this.execute(dirsToMine);
				
				// Renames read directories
				for(String dName : dirsToMine) {
					File dFile = new File(dName);
					File newDFile = new File(Paths.get(dFile.getAbsolutePath()+"_read").toString());
					log.info("Renaming directory {} to {}", dFile.getAbsolutePath(), newDFile.getAbsolutePath());
					dFile.renameTo(newDFile);
				}
				
				// A second check after mining lets a stop take effect without waiting out the
				// sleep.
				if(this.stopRequested()) {
					break;
				}
				
				log.debug("Sleeping for {} milliseconds", intervalMillis);
				
				Thread.sleep(intervalMillis);
			}
		}
		
		catch(InterruptedException e) {
			log.error(e.toString());
		}
	}
	
	// Checks for changes in table schemas
	private void checkSchemas(ArrayList<String> schemas) {
		
		File schemaFile = new File(System.getProperty("schema_path"));
		log.info("Checking for new schemas in file {}...", schemaFile.getAbsolutePath());
		File parentFile = schemaFile.getParentFile();
		List<String> lines = new ArrayList<>();
		
		if(!parentFile.exists()) {
			log.info("Making directory {}", parentFile.getAbsolutePath());
			parentFile.mkdir();
		}
		
		else if (schemaFile.exists()){
			try (BufferedReader br = new BufferedReader(new FileReader(schemaFile))) {
				String line;
				while ((line = br.readLine()) != null) {
					lines.add(line);
				}
			} catch (Exception e) {
				log.error("Error opening and reading file {}", schemaFile.getAbsolutePath());
			}

		}
		
		ArrayList<String> toAdd = new ArrayList<>();
		
		// Checks all schemas against file contents. Adds missing schemas to toAdd.
		if(!schemaFile.exists()) {
			for(String schema : schemas) {
				toAdd.add(schema);
			}
		}
		else {
			for(String schema : schemas) {
				// A schema counts as known only if a whole line in the file matches it exactly.
				if(!lines.contains(schema)) {
					toAdd.add(schema);
				}
			}
		}
		
		// Writes schemas in toAdd. Creates file if it does not exist
		if(!toAdd.isEmpty()) {
			// Append mode keeps the schemas already written.
			try (FileWriter fw = new FileWriter(schemaFile, true)) {
				for(String add : toAdd) {
					log.info("Adding schema {} to file {}", add, schemaFile.getAbsolutePath());
					fw.write(add+"\n");
				}
				fw.flush();
			} catch (Exception e) {
				log.error("Error opening and writing file {}", schemaFile.getAbsolutePath());
			}
		}
		else {
			log.info("No new schemas to add...");
		}
	}
	
	// Executes SQL query, calls serialize() on results
	public void execute(ArrayList<String> dirsToMine) {
		
		String fetch = System.getProperty("fetch");
		
		int fetchInt = Integer.parseInt(fetch);

		for(String dName : new ArrayList<>(dirsToMine)) {
			
			log.info("Processing file {}", dName);
			
			long startSCN = getFirstSCN(dName);
			long endSCN = getLastSCN(dName);
						
			log.info("Starting mining");
			
			// The ResultSet is closed after each directory
			try (ResultSet rs = LogMiner.execute(startSCN, endSCN, dName)) {
				
				//Checks to see if the ResultSet is null before parsing
				if(rs!=null) {
					rs.setFetchSize(fetchInt);
					//Advances the cursor
					if(!rs.next()){
						log.info("Nothing relevant to mine in directory {}", dName);
					}
					
					else {
						log.info("ResultSet has contents. Calling serializer...");
						
						//Holds table schemas
						ArrayList<String> schemas;
						
						//Serializes the results
						schemas = AvroWriter.serialize(rs);
						
						//checks schemas and writes new ones via toAdd
						log.info("Checking for new schemas");
						this.checkSchemas(schemas);
					}
				}
				else {
					log.error("A null ResultSet was returned");
				}
			}
			
			catch(SQLException e) {
				// Failures are logged per directory and the loop moves on; a failed directory leaves
				// the list, so launcher does not rename it to "_read" and it is retried.
				log.error("SQLException: {}", e.toString());
				dirsToMine.remove(dName);
			}
			
			catch(Exception e) {
				log.error("Exception: {}", e.toString());				
				dirsToMine.remove(dName);
			}
		} 
	}
}
