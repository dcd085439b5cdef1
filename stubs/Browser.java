// Stand-in for the browser that hosts the applet and for its page: it loads the applet as an
// applet tag would, then plays the page's script. The start:
// java Browser <codebase URL> [name=value ...] [setup id ...]
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class Browser {

    public static iSetupApplet load(final URL codeBase, final Hashtable params) {
        iSetupApplet applet = new iSetupApplet();
        // one proxy is both the applet's stub and its context
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("getParameter")) return params.get(args[0]);
                // The document base is the codebase here, where a browser gives the URL of the
                // page holding the applet.
                if (name.equals("getCodeBase") || name.equals("getDocumentBase")) return codeBase;
                if (name.equals("isActive")) return Boolean.TRUE;
                if (name.equals("getAppletContext")) return proxy;
                if (name.equals("showStatus")) System.out.println(args[0]);
                // Every other stub or context call, such as showDocument or getImage, does nothing
                // and gives null, where a browser would act on it.
                return null;
            }
        };
        applet.setStub((AppletStub) Proxy.newProxyInstance(Browser.class.getClassLoader(),
            new Class[] {AppletStub.class, AppletContext.class}, handler));
        applet.init();
        applet.start();
        return applet;
    }

    public static void main(String[] args) throws Exception {
        Hashtable params = new Hashtable();
        Vector ids = new Vector();
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            if (equals == -1) ids.addElement(args[i]);
            else params.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        iSetupApplet applet = load(new URL(args[0]), params);
        Report("init", applet);
        for (int i = 0; i < ids.size(); i++) {
            String id = (String) ids.elementAt(i);
            try {
                Report("Open(\"" + id + "\") = " + applet.Open(id), applet);
            }
            catch (Exception e) {
                System.out.println(e);
            }
        }
        try {
            Report("NS6CleanUp() = " + applet.NS6CleanUp(), applet);
        }
        catch (Exception e) {
            System.out.println(e);
        }
        System.exit(0);
    }

    private static void Report(String call, iSetupApplet applet) {
        System.out.println(call + ": LastError = 0x"
            + Integer.toHexString(applet.LastError) + ", ErrorDescription = \"" + applet.ErrorDescription + "\"");
    }
}
