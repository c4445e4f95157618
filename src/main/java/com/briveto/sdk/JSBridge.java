/*
 * Lets JavaScript in a WebView call into SDK classes by loading objc: URLs. The public
 * dispatchNative parses the URL query into a JSON argument list and a callback id and posts the
 * work to the main handler. The private dispatchNative then resolves a dotted object path,
 * converts the selector into a Java name, invokes the method (or reads a field) by reflection and,
 * for a positive callback id, sends the result back through dispatchJs as a call to
 * Swirl.objc_callBack. Root classes, path results and invoked methods must belong to the Swirl
 * package, and resolved root classes are cached in mRegistry under the name the script used.
 */
package com.briveto.sdk;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Native <--> JavaScript Swirl bridge
 */
public class JSBridge {
    private static final String TAG = "JSBridge";

    /**
     * Created on the first getInstance call; the method is synchronized so concurrent first calls
     * build only one instance.
     */
    private static JSBridge mInstance;

    /**
     * Maps a script-side root name to its class, so the Class.forName lookups run only once per
     * name.
     */
    private Map<String, Class> mRegistry = new HashMap<String, Class>();

    private JSBridge() {}

    public static synchronized JSBridge getInstance() {
        if (mInstance == null) {
            mInstance = new JSBridge();
        }

        return mInstance;
    }

    // public methods
    public boolean dispatchNative(String url, final WebView webView, Platform.Handler mainHandler) {
        boolean isValid = false;
        try {
            // Scrubbing first percent-encodes characters that URI.create would reject.
            URI uri = URI.create(scrubURL(url));
            if ("objc".equals(uri.getScheme())) {
                String query = uri.getQuery();
                if (!TextUtils.isEmpty(query)) {
                    final String[] dargs = splitQuery(query); // [arguments, callback]
                    final List args = JSONArray.fromString(dargs[0]).asList();
                    if (args != null) {
                        final int callback = Integer.parseInt(dargs[1]);
                        // Invocation and the reply through the WebView both happen on the main
                        // handler's thread, after this method has returned.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            dispatchNative(args, callback, webView);
                            }
                        });
                        isValid = true;
                    }
                }
            }
        } catch (Exception e) {
            if (Util.isDebug()) {
                e.printStackTrace();
            }
            Logger.e(TAG, "dispatch native exception: " + e);
        }
        return isValid;
    }

    public void log(String msg) {
        Logger.d(TAG, "log: " + msg);
    }

    // private methods
    private void dispatchNative(List msg, int callback, WebView webView) {
        try {
            Object object = resolveObject(msgObject(msg));
            if (object != null) {
                String case_method_or_field = convertName(msgMethodOrField(msg));
                if (case_method_or_field != null) {
                    Object[] args = new Object[msgArgCount(msg)];
                    Class[] types = new Class[args.length];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = msgArg(msg, i);
                        // a JSON object from the page arrives as a Map; the SDK's methods take their own JSONObject
                        if (args[i] instanceof Map) args[i] = new JSONObject((Map) args[i]);
                        // Parameter types are the runtime classes of the arguments, so a method
                        // matches only if it declares exactly those classes; an Integer argument
                        // matches an Integer parameter, not int.
                        types[i] = args[i].getClass();
                    }

                    Object ret = null;
                    try {
                        ret = invokeMethod(object, case_method_or_field, args, types);
                    } catch (NoSuchMethodException e) {
                        // The field fallback applies only to calls without arguments, so a
                        // selector "count" can read a field count when no such method exists.
                        if (args.length == 0) {
                            try { ret = invokeField(object, case_method_or_field); }
                            catch (NoSuchFieldException e2) { Logger.w(TAG, "no implementation for " + case_method_or_field); }
                        } else {
                            Logger.w(TAG, "no implementation for " + case_method_or_field);
                        }
                    }

                    // An id of 0, which splitQuery also supplies when the page sends none, means
                    // no reply. The result goes back as its toString, and a null result sends only
                    // the id.
                    if (callback > 0) {
                        List<Object> jstypes = new ArrayList<Object>(2);
                        jstypes.add(callback);
                        if (ret != null) jstypes.add(ret.toString());

                        Logger.d2(TAG, "%d callback %s", webView != null ? webView.hashCode() : 0, jstypes);
                        dispatchJs("Swirl.objc_callBack", jstypes, webView);
                    }
                }
                else {
                    Logger.w(TAG, "no implementation for " + msg.toString());
                }
            }
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "InvocationTargetException: " + e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "IllegalAccessException: " + e);
        }
    }

    /**
     * Example "Foo.shared": the root is tried as Class.forName("Foo"), then as Swirl.PACKAGE +
     * ".Foo"; "shared" becomes getInstance, called on the class object, so a static method is
     * reached. Any step that yields null or a non-SDK type ends resolution with null. A missing or
     * empty reference resolves to the JSBridge class itself.
     */
    private Object resolveObject(Object oref) throws InvocationTargetException, IllegalAccessException {
        if (oref instanceof String && !TextUtils.isEmpty((String)oref)) {
            String[] oref_arr = ((String)oref).split("\\.");

            // A string like "Foo.bar.baz" is an object reference hierarchy, e.g.,
            // "get the 'shared' method of class com.briveto.sdk.Foo instance, then get the 'bar' method
            // of the result, then invoke the 'baz' method on the 'bar' result."

            // Get the root class.
            Object result = mRegistry.get(oref_arr[0]);
            if (result == null) {
                Class klass = null;
                try { klass = Class.forName(oref_arr[0]); }
                catch (ClassNotFoundException e) {}
                catch (LinkageError e) {}

                if (klass == null) {
                    try { klass = Class.forName(Swirl.PACKAGE + "." + oref_arr[0]); }
                    catch (ClassNotFoundException e) {}
                    catch (LinkageError e) {}
                }

                if (klass != null && isSdkType(klass)) {
                    // Map string name to class.
                    mRegistry.put(oref_arr[0], klass);
                    result = klass;
                } else {
                    Logger.d(TAG, "can't resolve class: " + oref_arr[0]);
                    return null;
                }
            }

            // Traverse into result
            for (int i = 1; i < oref_arr.length; i++) {
                String case_method_or_field = convertName(oref_arr[i]);
                try {
                    // Path elements are always called without arguments, with a field of the same
                    // name as the fallback.
                    result = invokeMethod(result, case_method_or_field, null, null);
                } catch (NoSuchMethodException e) {
                    try { result = invokeField(result, case_method_or_field); }
                    catch (NoSuchFieldException e2) { result = null; }
                }

                // Abort if any path element is not accessible
                if (result == null || !isSdkType(result)) {
                    Logger.d(TAG, "object does not respond to method/field: " + oref_arr[i]);
                    return null;
                }
            }

            return result;
        }
        else {
            // Caller named no object reference; return this class.
            return getClass();
        }
    }

    // only classes and instances of the SDK package are reachable from script
    private static boolean isSdkType(Object object) {
        Class c = (object instanceof Class) ? (Class)object : object.getClass();
        // The trailing dot keeps a package whose name merely starts with the same text from
        // matching.
        return c.getName().startsWith(Swirl.PACKAGE + ".");
    }

    private static Object invokeField(Object object, String field)
        throws IllegalAccessException, NoSuchFieldException
    {
        // Passing a Class as the receiver works for static fields, which is how a root class's
        // fields are read.
        Field f = getField((object instanceof Class) ? (Class)object : object.getClass(), field);
        f.setAccessible(true);
        return f.get(object);
    }

    private static Object invokeMethod(Object object, String method, Object[] args, Class[] types)
        throws InvocationTargetException, IllegalAccessException, NoSuchMethodException
    {
        // objects are Class instances for static fields and methods;
        // args and types may be null for no-argument calls.
        Method m = getMethod((object instanceof Class) ? (Class)object : object.getClass(), method, types);
        // The check is on the declaring class, so methods inherited from outside the SDK, such as
        // Object's, count as missing and lead the caller to try a field instead.
        if (!isSdkType(m.getDeclaringClass())) throw new NoSuchMethodException(method);
        m.setAccessible(true);
        return m.invoke(object, args);
    }

    // recurse up the class hierarchy looking for this method
    private static Method getMethod(Class c, String method, Class[] types)
        throws NoSuchMethodException {
        // getDeclaredMethod sees only the class's own methods, private ones included, so the
        // search climbs superclasses until it reaches the top, then rethrows; interfaces are not
        // searched.
        try {
            return c.getDeclaredMethod(method, types);
        } catch (NoSuchMethodException e) {
            c = c.getSuperclass();
            if (c == null) {
                throw e;
            } else {
                return getMethod(c, method, types);
            }
        }
    }

    private static Field getField(Class c, String name)
        throws NoSuchFieldException {
        try {
            // Same superclass walk as getMethod, because getDeclaredField only sees the class's
            // own fields.
            return c.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            c = c.getSuperclass();
            if (c == null) {
                throw e;
            } else {
                return getField(c, name);
            }
        }
    }

    private static String convertName(String name) {
        if (name == null) return null;

        // "shared" is the script name for the singleton accessor getInstance.
        if (name.equals("shared")) name = "getInstance";

        // selector parts are separated by ':'; join them in camel case,
        // e.g. "foo:bar" becomes "fooBar"
        String[] names = name.split(":");
        StringBuilder jname = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (i == 0) {
                jname.append(names[i]);
            } else {
                char[] ca = names[i].toCharArray();
                // Example: "setValue:forKey" splits into "setValue" and "forKey" and joins as
                // "setValueForKey".
                ca[0] = Character.toUpperCase(ca[0]);
                jname.append(ca);
            }
        }
        return jname.toString();
    }

    private static String msgObject(List msg) {
        return (msg.size() == 0) ? null : msg.get(0).toString();
    }
    private static String msgMethodOrField(List msg) {
        return (msg.size() < 2) ? null : msg.get(1).toString();
    }
    private static Object msgArg(List msg, int index) {
        // The offset of 2 skips the object path and the selector.
        return msg.get(index+2);
    }
    private static int msgArgCount(List msg) {
        // Clamped at zero so a message with only a path, or nothing at all, has no arguments.
        return Math.max(msg.size() - 2, 0);
    }

    private static String[] splitQuery(String query) {
        String[] result = new String[2];
        // Splitting at the last '&' keeps any '&' inside the JSON arguments with them; for
        // example, "[1,2]&7" gives "[1,2]" and "7". An '&' at index 0 counts as no split.
        int ampIndex = query.lastIndexOf('&');
        if (ampIndex > 0) {
            // Split query at last occurrence of '&'
            result[0] = query.substring(0, ampIndex);
            result[1] = query.substring(ampIndex + 1, query.length());
        } else {
            result[0] = "";
            result[1] = "0";
        }
        return result;
    }

    private static String scrubURL(String orig) {
        return orig.replace("|", "%7C")
                   .replace("[", "%5B")
                   .replace("]", "%5D")
                   .replace(" ", "%20");
    }

    private void dispatchJs(String method, List<Object> args, WebView webView) {
        // Stringify the arg list
        JSONArray json = new JSONArray(args);
        String arglist = json.toString();

        if (arglist != null) {
            // Convert the arg list string to javascript JSON parameters
            StringBuilder jsfragments = new StringBuilder(arglist);

            int i = arglist.indexOf('[');
            if (i >= 0) jsfragments.setCharAt(i, '(');

            i = arglist.lastIndexOf(']');
            if (i >= 0) jsfragments.setCharAt(i, ')');

            jsfragments.insert(0, method);
            jsfragments.append(';');

            Logger.d2(TAG, "%d dispatch_js:%s", webView.hashCode(), method);
            webView.evaluateJavascript(jsfragments.toString());
        }
    }
}
