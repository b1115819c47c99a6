/*
 * Finds EJB homes for the Taxonomy bean through JNDI and builds 32-character hexadecimal ids.
 * getHome() and getLocalHome() each look up their home with the default naming environment and
 * keep it in a static field, reusing it on later calls, while getHome(Hashtable) looks up anew on
 * every call and caches nothing. generateGUID joins four 8-digit hex fields: the low bits of the
 * current time, a prefix from the first four bytes of the local host address computed on first
 * use, the object's identity hash, and a SecureRandom int.
 */
package de.norvatro.mips.evbevo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class TaxonomyUtil
{
    private static TaxonomyHome cachedRemoteHome = null;
    
    private static TaxonomyLocalHome cachedLocalHome = null;

    /**
     * Opens a new InitialContext for each lookup and closes it in finally, also when lookup or
     * narrow throws. PortableRemoteObject.narrow is applied only to types that extend
     * java.rmi.Remote, so TaxonomyHome is narrowed while TaxonomyLocalHome is cast straight from
     * the lookup result.
     */
    private static Object lookupHome(Hashtable environment, String jndiName, Class narrowTo) throws NamingException
    {
        InitialContext initialContext = new InitialContext(environment);
        try
        {
            Object objRef = initialContext.lookup(jndiName);
            
            // A home that does not extend java.rmi.Remote is returned without
            // PortableRemoteObject.narrow.
            if (!java.rmi.Remote.class.isAssignableFrom(narrowTo)) {
            	return objRef;
            }
            
            return PortableRemoteObject.narrow(objRef, narrowTo);
        }
        finally
        {
            initialContext.close();
        }
    }

    public static TaxonomyHome getHome() throws NamingException
    {
        if (cachedRemoteHome == null) {
        	// The field is set only after a successful lookup; a NamingException leaves it null,
        	// so the next call tries again.
        	cachedRemoteHome = (TaxonomyHome)lookupHome(null, TaxonomyHome.JNDI_NAME, TaxonomyHome.class);
        }
        return cachedRemoteHome;
    }

    public static TaxonomyHome getHome(Hashtable environment) throws NamingException
    {
        return (TaxonomyHome)lookupHome(environment, TaxonomyHome.JNDI_NAME, TaxonomyHome.class);
    }

    public static TaxonomyLocalHome getLocalHome() throws NamingException
    {
        if (cachedLocalHome == null) {
        	cachedLocalHome = (TaxonomyLocalHome)lookupHome(null, TaxonomyLocalHome.JNDI_NAME, TaxonomyLocalHome.class);
        }
        return cachedLocalHome;
    }

    private static String hexServerIP = null;
    private static final SecureRandom seeder = new SecureRandom();

    public static final String generateGUID(Object o)
    {
        StringBuffer tmpBuffer = new StringBuffer(16);

        //generate a unique (per machine) prefix, based on IP address
        // -- only do this ONCE and cache the answer
        if (hexServerIP == null)
        {
            InetAddress localInetAddress = null;
            try
            {
                localInetAddress = InetAddress.getLocalHost();
            }
            catch (UnknownHostException uhe)
            {
                System.err.println("TaxonomyUtil: Could not get the local IP address using InetAddress.getLocalHost()!");
                uhe.printStackTrace();
                // Nothing is cached on this path, so a later call tries the local address again;
                // callers get null instead of an id.
                return null;
            }
            byte[] serverIP = localInetAddress.getAddress();
            // Folds the first four address bytes into one int, which hexFormat turns into exactly
            // 8 hex digits.
            hexServerIP = hexFormat(getInt(serverIP), 8);
        }

        //generate the rest of the unique(oid system hashcode)
        String hashcode = hexFormat(System.identityHashCode(o), 8);

        //woo-hoo...build the parts we have
        tmpBuffer.append(hexServerIP);
        tmpBuffer.append(hashcode);

        //we need a time lapse
        long timeNow = System.currentTimeMillis();
        // The int cast keeps the low 32 bits of the millisecond time, so this field repeats about
        // every 49.7 days (2^32 ms).
        int timeLow = (int) timeNow & 0xFFFFFFFF; //grab the bottom bits

        //and a sequence (random)
        int node = seeder.nextInt();

        //woo-hoo...build the parts we have
        StringBuffer guid = new StringBuffer(32);
        // Field order is time, address prefix, identity hash, random value; each is 8 digits, so
        // the id has 32 hex characters.
        guid.append(hexFormat(timeLow, 8));
        guid.append(tmpBuffer.toString());
        guid.append(hexFormat(node, 8));
        return guid.toString();
    }

    /**
     * Reads bytes 0 to 3 as one big-endian value, shifting them by 24, 16, 8 and 0; e.g. the bytes
     * {1, 2, 3, 4} give 0x01020304.
     */
    private static int getInt(byte[] bytes)
    {
        int result = 0;
        int i = 24;
        int j = 0;
        while (i >= 0)
        {
            int n = bytes[j];
            if (n < 0)
            {
                // Lifts the signed byte into 0-255, e.g. -1 becomes 255, so sign extension does
                // not disturb the sum.
                n = 256 + n;
            }
            int v = n << i;
            result += v;
            i -= 8;
            j++;
        }
        return result;
    }

    /**
     * Puts zero padding in front of Integer.toHexString, which gives two's complement for
     * negatives: at width 8, -1 gives ffffffff and 255 gives 000000ff.
     */
    private static String hexFormat(int value, int width)
    {
        String hex = Integer.toHexString(value);
        return padHex(hex, width) + hex;
    }

    /**
     * Returns only the zeros to put in front, not the padded string; text already at or past the
     * width gets no zeros.
     */
    private static String padHex(String s, int width)
    {
        StringBuffer tmpBuffer = new StringBuffer();
        if (s.length() < width)
        {
            for (int i = 0; i < width - s.length(); i++)
            {
                tmpBuffer.append('0');
            }
        }
        return tmpBuffer.toString();
    }
}
