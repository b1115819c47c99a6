/*
 * Finds the Organism remote and local homes in JNDI and generates 32 hex digit GUIDs. getHome()
 * and getLocalHome() cache their home in a static field after the first lookup, while
 * getHome(Hashtable) always looks it up again. generateGUID builds the host part once and joins it
 * with time, identity hash and random fields.
 */
package de.norvatro.mips.evbevo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class OrganismUtil
{
  /**
   * Null until the first getHome() call stores the looked-up home.
   */
  private static OrganismHome cachedRemoteHome = null;
  private static OrganismLocalHome cachedLocalHome = null;

  /**
   * Remote homes extend java.rmi.Remote and are narrowed with PortableRemoteObject; local homes
   * are returned without narrowing. A null environment means the default context settings.
   */
  private static Object lookupHome(Hashtable environment, String jndiName,
                                   Class narrowTo)
    throws NamingException
  {
    InitialContext initialContext = new InitialContext(environment);
    try
    {
      Object objRef = initialContext.lookup(jndiName);
      // only narrow if necessary
      if(!java.rmi.Remote.class.isAssignableFrom(narrowTo))
      {
        return objRef;
      }
      else
      {
        return PortableRemoteObject.narrow(objRef, narrowTo);
      }
    }
    finally
    {
      // Runs whether or not the lookup succeeded.
      initialContext.close();
    }
  }

  // --> OrganismHome
  public static OrganismHome getHome()
    throws NamingException
  {
    if(cachedRemoteHome == null)
    {
      cachedRemoteHome = (OrganismHome)lookupHome(null, OrganismHome.JNDI_NAME,
                                                  OrganismHome.class);
    }

    return cachedRemoteHome;
  }

  /**
   * Fresh lookup with the caller's environment; the cached home is left untouched.
   */
  public static OrganismHome getHome(Hashtable environment)
    throws NamingException
  {
    return (OrganismHome)lookupHome(environment, OrganismHome.JNDI_NAME,
                                    OrganismHome.class);
  }

  // --> OrganismLocalHome
  public static OrganismLocalHome getLocalHome()
    throws NamingException
  {
    if(cachedLocalHome == null)
    {
      cachedLocalHome = (OrganismLocalHome)lookupHome(null, 
                                                    OrganismLocalHome.JNDI_NAME, 
                                                    OrganismLocalHome.class);
    }

    return cachedLocalHome;
  }

  /**
   * Hex form of the local IP address, computed on first GUID generation.
   */
  private static String hexServerIP = null;

  private static final SecureRandom seeder = new SecureRandom();

  /**
   * Builds a 32 hex digit GUID from the current time, the server IP,
   * the identity hash of the given object and a random number.
   */
  public static final String generateGUID(Object object)
  {
    StringBuffer tmpBuffer = new StringBuffer(16);

    // On UnknownHostException the method returns null and hexServerIP stays null, so a later call
    // retries the lookup.
    if(hexServerIP == null)
    {
      InetAddress localInetAddress = null;

      try
      {
        localInetAddress = InetAddress.getLocalHost();
      }
      catch(UnknownHostException uhe)
      {
        System.err.println(
          "OrganismUtil: Could not get the local IP address using InetAddress.getLocalHost()!");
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
    // Only the low 32 bits of the millisecond time survive the cast, so this field wraps after
    // 2^32 ms, about 49.7 days.
    int timeLow = (int)timeNow & 0xffffffff;
    // Full-range int; negative values print as 8 digits in two's complement.
    int node = seeder.nextInt();

    StringBuffer guid = new StringBuffer(32);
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

    // padHex supplies only the leading zeros, so 0x1f with width 8 becomes 0000001f; an int's hex
    // never exceeds width 8.
    return padHex(s, width) + s;
  }

  private static String padHex(String s, int width)
  {
    StringBuffer tmpBuffer = new StringBuffer();

    if(s.length() < width)
    {
      for(int j = 0; j < (width - s.length()); j++)
      {
        tmpBuffer.append('0');
      }
    }

    return tmpBuffer.toString();
  }
}
