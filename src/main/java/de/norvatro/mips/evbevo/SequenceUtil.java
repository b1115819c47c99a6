package de.norvatro.mips.evbevo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Convenience class to look up the home interfaces of Sequence from JNDI.
 * The homes returned by getHome() and getLocalHome() are cached after the
 * first lookup; getHome(Hashtable) does a JNDI lookup on every call.
 */
public class SequenceUtil {
    
    private static SequenceHome cachedRemoteHome = null;
    private static SequenceLocalHome cachedLocalHome = null;
    
    
    /**
     * Looks up jndiName in a context built from environment, where null means the default context.
     * The context is closed in the finally block on every path.
     */
    private static Object lookupHome(Hashtable environment, String jndiName, Class narrowTo) throws NamingException {
        InitialContext initialContext = new InitialContext(environment);
        Object objRef = null;
        try {
            objRef = initialContext.lookup(jndiName);
            // The narrow step runs only when narrowTo extends java.rmi.Remote. Otherwise the
            // raw lookup result is returned.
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
    public static SequenceHome getHome() throws NamingException {
        // The cache check is not synchronized, so concurrent first calls may each look up; the
        // later assignment wins.
        if (cachedRemoteHome == null) {
            // Uses the default context under SequenceHome.JNDI_NAME.
            cachedRemoteHome = (SequenceHome) lookupHome(null, SequenceHome.JNDI_NAME, SequenceHome.class);
        }
        return cachedRemoteHome;
    }
    
    /**
     * This method helps in obtaining the home object in a portable manner.
     * @param environment parameters required for intial context creation
     * @throws NamingException if obtaining InitialContext fails, or if lookup fails.
     */
    public static SequenceHome getHome(Hashtable environment) throws NamingException {
        // There is no caching here, so every call opens a new context.
        return (SequenceHome) lookupHome(environment, SequenceHome.JNDI_NAME, SequenceHome.class);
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
    public static SequenceLocalHome getLocalHome() throws NamingException {
        if (cachedLocalHome == null) {
            // Looks up the local home under "SequenceLocal".
            cachedLocalHome = (SequenceLocalHome) lookupHome(null, SequenceLocalHome.JNDI_NAME, SequenceLocalHome.class);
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
        
        // The IP field is computed once and shared by all later calls.
        if (hexServerIP == null) {
            InetAddress localInetAddress = null;
            try{
                localInetAddress = InetAddress.getLocalHost();
            } catch (UnknownHostException uhe){
                System.err.println("SequenceUtil: Could not get the local IP address using InetAddress.getLocalHost()!");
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
        // Only the low 32 bits of the millisecond clock are kept, which wrap about every 49.7
        // days.
        timeLow = (int)timeNow & 0xFFFFFFFF;
        int node = seeder.nextInt();
        
        StringBuffer guid = new StringBuffer(32);
        guid.append(hexFormat(timeLow, 8));
        guid.append(tmpBuffer.toString());
        guid.append(hexFormat(node, 8));
        
        return guid.toString();
    }
    
    /**
     * Packs the first four bytes big-endian. For example, bytes 127,0,0,1 give 0x7F000001.
     */
    private static int getInt(byte[] bytes) {
        int i = 0;
        int j = 24;
        for (int k = 0; j >= 0; k++) {
            // The mask stops negative bytes from sign-extending into the higher bits.
            int l = bytes[k] & 0xff;
            i += l << j;
            j -= 8;
        }
        return i;
    }
    
    /**
     * Zero-pads the hex form to j digits. For example, hexFormat(4096, 8) gives "00001000".
     */
    private static String hexFormat(int i, int j) {
        String s = Integer.toHexString(i);
        return padHex(s, j) + s;
    }
    
    /**
     * Returns only the zeros to prepend, which is empty when no padding is needed.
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
