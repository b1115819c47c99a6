package de.norvatro.mips.evbevo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Convenience class to look up the home interfaces of SeqFinder from JNDI.
 * The homes returned by getHome() and getLocalHome() are cached after the
 * first lookup; getHome(Hashtable) does a JNDI lookup on every call.
 */
public class SeqFinderUtil {
    
    private static SeqFinderHome cachedRemoteHome = null;
    private static SeqFinderLocalHome cachedLocalHome = null;
    
    
    /**
     * Looks up jndiName in a context built from environment, where null means the default context.
     * The context is always closed, even when the lookup throws.
     */
    private static Object lookupHome(Hashtable environment, String jndiName, Class narrowTo) throws NamingException {
        InitialContext initialContext = new InitialContext(environment);
        Object objRef = null;
        try {
            objRef = initialContext.lookup(jndiName);
            // The narrow step runs only when narrowTo extends java.rmi.Remote. Otherwise the
            // looked-up object is returned as it is.
            if (java.rmi.Remote.class.isAssignableFrom(narrowTo)) {
                objRef = PortableRemoteObject.narrow(objRef, narrowTo);
            }
        } finally {
            initialContext.close();
        }
        return objRef;
    }
    
    
    /**
     * Convenience method to locate Home interface.  This method
     * should only be called the first time getHome is called.  The
     * subsequent calls to getHome can be resolved using the cached
     * reference to the home object, which is obtained by calling
     * this method the first time and improves the performance of
     * nameing operations.In case of an ejb service locator pattern,
     * this can be avoided by making use of the service locator, which
     * maintains the home references from before.
     */
    public static SeqFinderHome getHome() throws NamingException {
        // The cache check is unsynchronized, so a first call racing with another may do the lookup
        // twice; the later assignment wins.
        if (cachedRemoteHome == null) {
            // Uses the default context under SeqFinderHome.JNDI_NAME.
            cachedRemoteHome = (SeqFinderHome) lookupHome(null, SeqFinderHome.JNDI_NAME, SeqFinderHome.class);
        }
        return cachedRemoteHome;
    }
    
    /**
     * This method helps in obtaining the home object in a portable manner.
     * @param environment parameters required for intial context creation
     * @throws NamingException if obtaining InitialContext fails, or if lookup fails.
     */
    public static SeqFinderHome getHome(Hashtable environment) throws NamingException {
        // Nothing is cached, so each call does a full lookup with the given environment.
        return (SeqFinderHome) lookupHome(environment, SeqFinderHome.JNDI_NAME, SeqFinderHome.class);
    }
    
    /**
     * Convenience method to locate Local Home interface.  This method
     * should only be called the first time getLocalHome is called.  The
     * subsequent calls to getLocalHome can be resolved using the cached
     * reference to the home object, which is obtained by calling
     * this method the first time and improves the performance of
     * naming operations.In case of an ejb service locator pattern,
     * this can be avoided by making use of the service locator, which
     * maintains the local home references from before.
     */
    public static SeqFinderLocalHome getLocalHome() throws NamingException {
        if (cachedLocalHome == null) {
            // Looks up the local home under "SeqFinderLocal".
            cachedLocalHome = (SeqFinderLocalHome) lookupHome(null, SeqFinderLocalHome.JNDI_NAME, SeqFinderLocalHome.class);
        }
        return cachedLocalHome;
    }
    
    
    private static String hexServerIP = null;
    private static final SecureRandom seeder = new SecureRandom();
    
    /**
     * Builds a 32 hex digit id from four 8-digit fields: time, local IP, identity hash of o, and a
     * random int. Returns null if the local host cannot be resolved.
     */
    public final static String generateGUID(Object o) {
        int timeLow;
        StringBuffer tmpBuffer = new StringBuffer(16);
        
        // The IP field is computed on the first successful call and then reused.
        if (hexServerIP == null) {
            InetAddress localInetAddress = null;
            try{
                localInetAddress = InetAddress.getLocalHost();
            } catch (UnknownHostException uhe){
                System.err.println("SeqFinderUtil: Could not get the local IP address using InetAddress.getLocalHost()!");
                uhe.printStackTrace();
                return null;
            }
            byte[] serverIP = localInetAddress.getAddress();
            // getInt reads bytes 0 to 3, so this needs an address of at least 4 bytes.
            hexServerIP = hexFormat(getInt(serverIP), 8);
        }
        String hashcode = hexFormat(System.identityHashCode(o), 8);
        tmpBuffer.append(hexServerIP);
        tmpBuffer.append(hashcode);
        
        long timeNow = System.currentTimeMillis();
        // Keeps only the low 32 bits of the millisecond clock, which wraps about every 49.7 days.
        timeLow = (int)timeNow & 0xFFFFFFFF;
        int node = seeder.nextInt();
        
        StringBuffer guid = new StringBuffer(32);
        guid.append(hexFormat(timeLow, 8));
        guid.append(tmpBuffer.toString());
        guid.append(hexFormat(node, 8));
        
        return guid.toString();
    }
    
    /**
     * Packs the first four bytes big-endian into one int. For example, bytes 192,168,0,1 give
     * 0xC0A80001.
     */
    private static int getInt(byte[] bytes) {
        int i = 0;
        int j = 24;
        for (int k = 0; j >= 0; k++) {
            // The mask turns signed bytes into 0 to 255 before shifting.
            int l = bytes[k] & 0xff;
            i += l << j;
            j -= 8;
        }
        return i;
    }
    
    /**
     * Zero-pads the hex form to j digits. For example, hexFormat(26, 8) gives "0000001a".
     */
    private static String hexFormat(int i, int j) {
        String s = Integer.toHexString(i);
        return padHex(s, j) + s;
    }
    
    /**
     * Returns just the padding, which is empty when s is at least i characters long.
     */
    private static String padHex(String s, int i) {
        StringBuffer tmpBuffer = new StringBuffer();
        if (s.length() < i) {
            for (int j = 0; j < i - s.length(); j++) {
                tmpBuffer.append('0');
            }
        }
        return tmpBuffer.toString();
    }
}
