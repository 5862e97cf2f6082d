/*
 * Stand-in for the Java Plug-in's bridge from an applet to its page's JavaScript, which no
 * browser or registry serves any more. The page's functions come as system properties:
 * call("GetCookie") returns -DGetCookie=..., and null where it is not set.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /**
     * Arguments are ignored here, while the real call passes them to the page's JavaScript
     * function.
     */
    public Object call(String methodName, Object... args) {
        return System.getProperty(methodName);
    }
}
