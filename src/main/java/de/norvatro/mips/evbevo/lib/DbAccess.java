package de.norvatro.mips.evbevo.lib;

import com.sleepycat.db.Cursor;
import com.sleepycat.db.Database;
import com.sleepycat.db.DatabaseConfig;
import com.sleepycat.db.DatabaseEntry;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.LockMode;
import com.sleepycat.db.OperationStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.jboss.logging.Logger;

/** 
 * Accesses a Berkeley DB database file in a thread-safe way
 */
public class DbAccess 
{

    // create logger
    private static final Logger log = Logger.getLogger("EvbevoDbAccess");

    private final static String dbextension = ".db";
    private String dbfolder;
    private File dbfile;
    private String dbname;

    private long dbts;
    private Database db;
    private Map dbmap;

    /**
     * Opens access to db file given in <var>dbname</var>
     * @param dbname name of the db file to open
     */
    public DbAccess(String dbname) 
    {
      this.dbfolder = DbEnvironment.getInstance().getDbFolder();
      this.dbname = dbname;
      // An absolute name ignores the configured folder; ".db" is always appended, e.g. "seqs"
      // becomes "<dbfolder>/seqs.db".
      if (dbname.startsWith(File.separator)) {
        dbfile = new File(new StringBuffer().append(dbname).append(dbextension).toString());
      } else {
        dbfile = new File(new StringBuffer().append(dbfolder).append(File.separator).append(dbname).append(dbextension).toString());
      }
      openFile();
    }

    /**
     * Checks if DB file has changed on disk (checks timestamps and open DB resources)
     * @return true if the file has changed, false otherwise
     */
    public boolean hasChanged()
    {
        return checkFile();
    }

    /**
     * Gets the value for the given key
     */
    public synchronized String get(String key)
    {
        String result = null;
        checkFile(); 

        try {
            // Get the shared Database object
            DatabaseEntry theKey = new DatabaseEntry(key.getBytes("UTF-8"));
            DatabaseEntry theData = new DatabaseEntry();

            if (db.get(null, theKey, theData, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
                byte[] retData = theData.getData();
                // Values are decoded as UTF-8, as keys are encoded.
                result = new String(retData, "UTF-8");
            }       
        } catch (Exception e) {
            log.error(new StringBuffer("Could not get requested value from database ").append(dbname).toString(), e);
        }

        return result;
    }

    /** 
     * Returns all key-value pairs in Map object
     */
    public synchronized Map getAll()
    {
        // The map is cached until checkFile reopens the file; getAll itself does not call
        // checkFile, so a change shows only after a get or hasChanged.
        if (dbmap == null) {
            read_all_pairs();
        }
        return dbmap;
    }

    /** 
     * Read database and fill dbmap
     */
    private void read_all_pairs()
    {
        dbmap = new HashMap();
        Cursor cursor = this.getCursor();
        boolean eof = false;

        // Ends when getNextPair returns a null key, which also closes the cursor, after the last
        // pair or a failed read.
        while(eof != true) {
            String[] pair_data = this.getNextPair(cursor);
            String key_string  = pair_data[0];
            String data_string = pair_data[1];
            if (key_string != null) {
                dbmap.put(key_string, data_string);
            } else { eof = true; }

        }
    }

    /** 
     * Return a cursor for iterating through the DB
     */
    public Cursor getCursor()
    {
        Cursor cursor = null;
        try {
            cursor = db.openCursor(null, null);
        } catch (DatabaseException e) { log.error(new StringBuffer("Could not get cursor from database").append(dbname).toString(), e); }
        return cursor;
    }

    /**
     * Return next object
     */
    public String[] getNextPair(Cursor cursor)
    {
        String key_string = null;
        String data_string = null;

        try {
            DatabaseEntry found_key = new DatabaseEntry();
            DatabaseEntry found_data = new DatabaseEntry();
            if (cursor.getNext(found_key, found_data, LockMode.DEFAULT) ==
                OperationStatus.SUCCESS) {
                key_string = new String(found_key.getData(), "UTF-8");
                data_string = new String(found_data.getData(), "UTF-8");
            } else {
                // The cursor is closed at the end, so it must not be reused afterwards.
                cursor.close();
            }
        } catch (DatabaseException e) {
            log.error(new StringBuffer("Could not read from database").append(dbname).append("using cursor").toString(), e);
            // a failed read ends the iteration too, so the cursor is closed here as well
            try { cursor.close(); } catch (DatabaseException ce) { ; }
        }
        catch ( Exception e ) { ; }
        return new String[] {key_string, data_string};
    }

    /**
     * Opens DB file in a synchronized way
     */
    private synchronized void openFile() 
    {
        // Clearing dbmap forces getAll to reread the pairs from the reopened file.
        db = null;
        dbmap = null;
        try {
            DatabaseConfig dbConfig = new DatabaseConfig();
            dbConfig.setAllowCreate(false);
            dbConfig.setReadOnly(true);
            db = new Database(dbfile.toString(), null, dbConfig);	
            // Recorded only after a successful open, so a failed open keeps the old timestamp.
            dbts = dbfile.lastModified();
      } catch (DatabaseException dbe) { log.error(new StringBuffer("Could not open db file: ").append(dbfile.toString()).toString(), dbe); }
        catch (FileNotFoundException ffe) { log.error(new StringBuffer("Db file does not exist: ").append(dbfile.toString()).toString(), ffe); }
        // Logged even when opening failed.
        log.info(new StringBuffer("db file ").append(dbfile).append(" opened.").toString());
    }

    
    /**
     * Checks if db file modification timestamp has been chanched
     * if necessary reload the db file and cleanup DB resources
     * @return true if file has changed (reloaded) false otherwhise
     */
    private synchronized boolean checkFile()
    {
        boolean changed = false; // default
        // Also reopens when a previous open failed (db null), so each later get retries the file.
        // The lastModified timestamp is used to detect replacement on disk.
        if (dbts != dbfile.lastModified() || db == null) {
            changed = true;
            try {
                // Throws when db is null; that is swallowed so openFile still runs.
                db.close();
                log.info(new StringBuffer("db file ").append(dbfile).append(" modification detected.").toString());
            } catch (Exception e) { ; }
            openFile();
        }  
        return changed;
    }

}
