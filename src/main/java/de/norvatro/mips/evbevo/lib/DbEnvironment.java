/*
 * Lazily creates a single shared `DbEnvironment` using double-checked locking on a volatile field.
 * At construction it reads the database folder from the XML config, which `DbAccess` uses to
 * resolve relative database names.
 */
package de.norvatro.mips.evbevo.lib;

import org.jboss.logging.Logger;

/**
 * Sets up a DbEnvironment (singleton). Utility class
 */
public class DbEnvironment
{
    private String dbfolder;

    // create logger
    private static final Logger log = Logger.getLogger("EvbevoDbEnvironment");

    // read config values
    private Config config = new Config("etc/evbevo.xml");

    /**
    This is our singleton object.
    */
    private static volatile DbEnvironment ourInstance = null;

    public static DbEnvironment getInstance() {
        if (ourInstance == null) {
            synchronized(DbEnvironment.class) {
                if (ourInstance == null) {
                    ourInstance =  new DbEnvironment ();
                }
            }
        }
        return ourInstance;
    }


    private DbEnvironment()
    {
        // Reads the `flatfiledir` child of the `database` element; this is "" if the config is
        // missing or lacks that entry.
        dbfolder = config.get_configvalue("database", "flatfiledir");
    }

    public String getDbFolder()
    {
        return dbfolder;
    }
}
