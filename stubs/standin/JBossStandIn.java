/*
 * Stand-in for the JBoss application server that served the EVBEVO session beans; it is not
 * JBoss. It starts JBoss's own JNP naming server on 127.0.0.1, reads META-INF/ejb-jar.xml from
 * the class path and binds under each ejb-name an RMI home whose create() makes the ejb-class,
 * calls its ejbCreate() and hands out a remote object that calls the bean method of the same
 * name and parameter types. There are no local homes, pools, transactions or security.
 * Run it in the folder whose etc/evbevo.xml the beans read: stubs/jboss-standin [PORT]
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

public class JBossStandIn
{
    /** The bound homes, kept from the garbage collector: the naming server holds only their stubs. */
    private static final List<Remote> homes = new ArrayList<Remote>();

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
        start(port);
        System.err.println("JBoss stand-in: EVBEVO beans served through JNP naming on 127.0.0.1:" + port);
    }

    /**
     * Starts the naming server on the port and binds a home for each bean of the descriptor.
     */
    public static void start(int port) throws Exception
    {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        NamingBeanImpl naming = new NamingBeanImpl();
        naming.start();
        Main server = new Main();
        server.setNamingInfo(naming);
        server.setPort(port);
        server.setBindAddress("127.0.0.1");
        server.setRmiPort(0);
        server.start();

        InitialContext context = new InitialContext();
        Element beans = new SAXBuilder().build(JBossStandIn.class.getClassLoader().getResource("META-INF/ejb-jar.xml")).getRootElement();
        Namespace ns = beans.getNamespace();
        for (Object session : beans.getChild("enterprise-beans", ns).getChildren("session", ns)) {
            Element bean = (Element) session;
            Class<?> remote = Class.forName(bean.getChildText("remote", ns));
            Class<?> beanClass = Class.forName(bean.getChildText("ejb-class", ns));
            Remote home = export(Class.forName(bean.getChildText("home", ns)), (object, method, args) -> {
                if (!method.getName().equals("create")) {
                    throw new RemoteException(method.getName() + " is not served by the stand-in");
                }
                Object instance = beanClass.getDeclaredConstructor().newInstance();
                call(instance, beanClass.getMethod("ejbCreate"), null);
                return export(remote, (proxy, called, calledArgs) -> call(instance, called, calledArgs));
            });
            homes.add(home);
            context.bind(bean.getChildText("ejb-name", ns), home);
        }
    }

    /**
     * Exports a proxy of the remote interface over RMI; where it is marshalled, its stub goes.
     */
    private static Remote export(Class<?> type, InvocationHandler handler) throws RemoteException
    {
        Remote proxy = (Remote) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (object, method, args) ->
                method.getDeclaringClass() == Object.class ? method.invoke(handler, args) : handler.invoke(object, method, args));
        UnicastRemoteObject.exportObject(proxy, 0);
        return proxy;
    }

    /**
     * Calls the bean method of the same name and parameter types; the bean's own exception passes
     * through.
     */
    private static Object call(Object bean, Method method, Object[] args) throws Throwable
    {
        Method target;
        try {
            // If the remote interface extends EJBObject, calls like remove or getHandle, which
            // JBoss answers itself, reach the bean here and fail unless the bean declares them.
            target = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            throw new RemoteException(method.getName() + " is not a method of " + bean.getClass().getName());
        }
        try {
            return target.invoke(bean, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
