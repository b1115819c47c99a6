/*
 * Finds the Hitfile remote and local homes through JNDI and builds 32 hex digit GUIDs. The
 * no-argument getters look a home up once and keep it in a static field, while getHome(Hashtable)
 * looks it up on every call. generateGUID joins four 8 digit fields, converting the host address
 * with getInt and padding each field with hexFormat.
 */
package de.norvatro.mips.evbevo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class HitfileUtil
    {
        /**
         * Filled by the first getHome() call and returned by later ones.
         */
        private static HitfileHome cachedRemoteHome = null;
        private static HitfileLocalHome cachedLocalHome = null;

        /**
         * Only types extending java.rmi.Remote, such as the remote home, are narrowed with
         * PortableRemoteObject; a local home comes back as looked up. A null environment gives the
         * default context.
         */
        private static Object lookupHome(Hashtable environment,String jndiName,Class narrowTo) throws NamingException
        {
            InitialContext initialContext = new InitialContext(environment);
            try  {
                Object objRef = initialContext.lookup(jndiName);
                // only narrow if necessary
                if ( !java.rmi.Remote.class.isAssignableFrom(narrowTo)) {
                    return objRef;
                } else {
                    return PortableRemoteObject.narrow(objRef,narrowTo);
                }
            }
            finally {
                // Closed even if the lookup throws.
                initialContext.close();
            }
        }
        // --> HitfileHome
        public static HitfileHome getHome() throws NamingException 
        {
            if ( cachedRemoteHome == null) {
                cachedRemoteHome = (HitfileHome)lookupHome(null, HitfileHome.JNDI_NAME, HitfileHome.class);
            }
            return cachedRemoteHome;
        }
        /**
         * Uncached: does a fresh lookup with the given environment and leaves cachedRemoteHome as
         * it was.
         */
        public static HitfileHome getHome(Hashtable environment) throws NamingException
        {
            return (HitfileHome)lookupHome(environment,HitfileHome.JNDI_NAME,HitfileHome.class);
        }
        // --> HitfileLocalHome
        public static HitfileLocalHome getLocalHome() throws NamingException 
        {
            if ( cachedLocalHome == null) {
                cachedLocalHome = (HitfileLocalHome)lookupHome(null, HitfileLocalHome.JNDI_NAME, HitfileLocalHome.class);
            }
            return cachedLocalHome;
        }

    /** Hex form of the local IP address, computed on first GUID generation. */
    private static String hexServerIP = null;
    private static final SecureRandom seeder = new SecureRandom();
    /**
     * Builds a 32 hex digit GUID from the current time, the server IP,
     * the identity hash of the given object and a random number.
     **/
    public static final String generateGUID(Object object)
    {
        StringBuffer tmpBuffer = new StringBuffer(16);
    
        // If getLocalHost fails, the method returns null and hexServerIP stays null, so the next
        // call tries again.
        if(hexServerIP == null)
        {
            InetAddress localInetAddress = null;
    
            try
            {
                localInetAddress = InetAddress.getLocalHost();
            }
            catch(UnknownHostException uhe)
            {
                System.err.println("HitfileUtil: Could not get the local IP address using InetAddress.getLocalHost()!");
                uhe.printStackTrace();
                return null;
            }
    
            byte[] serverIP = localInetAddress.getAddress();
            hexServerIP = hexFormat(getInt(serverIP), 8);
        }
    
        String hashcode = hexFormat(System.identityHashCode(object), 8);
        tmpBuffer.append(hexServerIP);
        tmpBuffer.append(hashcode);
    
        long timeNow = System.currentTimeMillis();
        // The cast keeps the low 32 bits of the millisecond clock, so this field repeats after
        // 2^32 ms, about 49.7 days.
        int timeLow = (int)timeNow & 0xffffffff;
        int node = seeder.nextInt();
    
        StringBuffer guid = new StringBuffer(32);
        // Field order: time, host address, identity hash, random.
        guid.append(hexFormat(timeLow, 8));
        guid.append(tmpBuffer.toString());
        guid.append(hexFormat(node, 8));
    
        return guid.toString();
    
    } // generateGUID
    
    private static int getInt(byte[] bytes)
    {
        int result = 0;
        for(int i = 24, j = 0; i >= 0; i -= 8, j++)
        {
            int value = (int)bytes[j] & 0xff;
            result += value << i;
        }
        return result;
    }
    private static String hexFormat(int value, int width) 
    {
        String s = Integer.toHexString(value);
        // Prefixes the zeros from padHex, so 255 with width 8 gives 000000ff; negative ints
        // already print as 8 digits.
        return padHex(s, width) + s;
    }
    private static String padHex(String s, int width) 
    {
        StringBuffer tmpBuffer = new StringBuffer();
        if(s.length() < width) 
        {
            for(int j = 0; j < width - s.length(); j++) 
            {
                tmpBuffer.append('0');
            }
        }
        return tmpBuffer.toString();
    }
  }
