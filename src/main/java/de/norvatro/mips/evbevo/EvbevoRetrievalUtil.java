/*
 * Finds the EvbevoRetrieval home objects through JNDI and builds string identifiers. getHome and
 * getLocalHome each look a home up once and keep it in a static field for later calls, while
 * getHome(Hashtable) looks it up again on every call with the given environment. All three go
 * through lookupHome, which opens and closes its own InitialContext. generateGUID joins four
 * 8-digit hex fields taken from the clock, the local IP address, the object's identity hash and a
 * SecureRandom value.
 */
package de.norvatro.mips.evbevo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class EvbevoRetrievalUtil {
    /**
     * Cached remote home.
     */
    private static EvbevoRetrievalHome cachedRemoteHome = null;
    
    /**
     * Cached local home.
     */
    private static EvbevoRetrievalLocalHome cachedLocalHome = null;
    
    /**
     * Lookup an home object.
     * 
     * @param environment
     * @param jndiName
     * @param narrowTo
     * @throws NamingException
     * @return Object
     */
    private static Object lookupHome(Hashtable environment, String jndiName, Class narrowTo) throws NamingException {
        InitialContext initialContext = new InitialContext(environment);
        try {
            Object objRef = initialContext.lookup(jndiName);
            
            // only narrow if necessary
            if( !java.rmi.Remote.class.isAssignableFrom( narrowTo ) )
                return objRef;
            else
                return PortableRemoteObject.narrow(objRef, narrowTo);
        } finally {
            // Runs whether the lookup succeeds or throws, so no context is left open.
            initialContext.close();
        }
    }

    /**     
     * @throws NamingException on error
     * @return EvbevoRetrievalHome
     */
    public static EvbevoRetrievalHome getHome() throws NamingException {
        // After the first successful lookup, the cached home is returned without touching JNDI; a
        // failed lookup throws and leaves the field null, so the next call tries again.
        if (cachedRemoteHome == null) {
            cachedRemoteHome = (EvbevoRetrievalHome)lookupHome(null, EvbevoRetrievalHome.JNDI_NAME, EvbevoRetrievalHome.class );
        }
        return cachedRemoteHome;
    }
    
     /**
      * @param environment
      * @throws NamingException
      * @return EvbevoRetrievalHome
      */
    public static EvbevoRetrievalHome getHome(Hashtable environment) throws NamingException{
        // Not cached: each call does a fresh lookup with the given environment and leaves the
        // cached field as it is.
        return(EvbevoRetrievalHome)lookupHome(environment, EvbevoRetrievalHome.JNDI_NAME, EvbevoRetrievalHome.class);
    }

    /**     
     * @throws NamingException on error
     * @return EvbevoRetrievalLocalHome
     */
    public static EvbevoRetrievalLocalHome getLocalHome() throws NamingException {
        if (cachedLocalHome == null) {
            cachedLocalHome = (EvbevoRetrievalLocalHome)lookupHome(null, EvbevoRetrievalLocalHome.JNDI_NAME, EvbevoRetrievalLocalHome.class);
        }
        return cachedLocalHome;
    }

    /**
     * If a GUID cannot be created, this method returns null.
     */
    public final static String generateGUID( Object obj )
    {
          StringBuffer tmpBuffer = new StringBuffer(16);
                // The IP field is computed on the first successful call and then reused; if the
                // local host cannot be resolved, the method returns before anything is cached.
                if ( hexServerIP == null ) {
            InetAddress localInetAddress = null;
            try {
                localInetAddress = InetAddress.getLocalHost();
             } catch ( UnknownHostException uhe ) {
                 System.err.println("EvbevoRetrievalUtil: Could not get the local IP address using InetAddress.getLocalHost()!");
                uhe.printStackTrace();
                return null;
            }
            // getInt reads only the first four address bytes, so a 16-byte address contributes
            // just its leading four.
            byte serverIP[] = localInetAddress.getAddress();
            hexServerIP = hexFormat (getInt(serverIP), 8);
        }
        // A null obj gives identity hash 0, so this field becomes "00000000".
        String hashcode = hexFormat (System.identityHashCode(obj), 8);
        tmpBuffer.append (hexServerIP);
        tmpBuffer.append (hashcode);

        long timeNow = System.currentTimeMillis();
        // The int cast keeps the low 32 bits of the millisecond clock, which wrap about every 49.7
        // days.
        int timeLow = (int) timeNow & 0xFFFFFFFF;
        // Drawn from the shared SecureRandom, so two calls with the same time, address and object
        // still differ in the last field.
        int node = seeder.nextInt();

        // Builds 32 hex characters as time, IP, hash and random, 8 each; for example, a timeLow of
        // 0x1a2b gives the leading field "00001a2b".
        StringBuffer guid = new StringBuffer(32);
        guid.append(hexFormat (timeLow, 8));
        guid.append( tmpBuffer.toString());
        guid.append(hexFormat (node, 8));
        return(guid.toString());
    }
    private static String hexServerIP = null;
    private final static SecureRandom seeder = new SecureRandom();
    /*
     * Convert the 4 byte ip address into a integer.
     */
    private static int getInt(byte bytes[])
    {
        int result = 0;
        // The shift starts at 24 so the first byte lands in the top byte: {10, 0, 0, 1} gives
        // 0x0A000001. Masking with 0xFF stops a negative byte from setting higher bits.
        int i     = 24;
        for (int j=0; i>=0; j++)
        {
            int byteNum = (bytes[j] & 0xFF);
            result += (byteNum << i);
            i -= 8;

        }   
        return result;
    }
    private static String hexFormat(int i, int j) 
    { 
        String s = Integer.toHexString(i);
        // Prepends zeros up to width j; a negative int already yields 8 hex digits from
        // toHexString, so it gets no padding.
        return padHex(s, j) + s;
    }
    private static String padHex(String s, int i) 
    {
        StringBuffer tmpBuffer = new StringBuffer();
        // Returns only the padding; a string already i or more characters long gets "".
        if (s.length() < i) 
        { 
            for (int j = 0; j < i - s.length(); j++) 
            {
                tmpBuffer.append('0');
            } 
        }
        return tmpBuffer.toString();
    }
}
