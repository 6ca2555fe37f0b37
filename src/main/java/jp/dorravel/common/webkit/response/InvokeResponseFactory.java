/*
 * Maps request paths to methods of one registered object, found by reflection from methods that
 * carry NativeCallInterface, and answers a request by calling the matching method with arguments
 * built from the URI query. The method's result is stored as the shared body text through
 * setString, and StringResponseFactory.createStream then encodes that text as UTF-8. register must
 * run before createStream, which returns null until then or after unregister. Paths under /native/
 * that match no method get a fixed success text instead. Query keys become arguments in their
 * order of first appearance, and key prefixes choose Integer or Double.
 */
package jp.dorravel.common.webkit.response;

import android.net.Uri;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.dorravel.common.webkit.NativeCallInterface;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

public class InvokeResponseFactory extends StringResponseFactory {

    public static final String URI_PATH_NATIVE = "/native/";
    public static final String URI_RESPONSE_SUCCESS = "__SUCCESS__";

    /**
     * Keys are the annotation's uriPath values and are compared with Uri.getPath() of the request,
     * so they must hold only the path part, without a query; null while nothing is registered.
     */
    private Map<String, MethodInfo> mMethodMap;
    private Object mInvokeObject;

    public InvokeResponseFactory() {
    }

    public int register(Object obj) {
        // Each call builds a fresh map, so methods of any earlier object are dropped. getMethods
        // yields public methods, inherited ones included. When two methods share a uriPath, the
        // later one in that array overwrites the earlier, yet both still add to count.
        mMethodMap = new HashMap<String, MethodInfo>();
        mInvokeObject = obj;

        int count = 0;
        Method[] methods = obj.getClass().getMethods();
        for (Method method : methods) {
            if (method.isAnnotationPresent(NativeCallInterface.class)) {
                NativeCallInterface pInterface = method.getAnnotation(NativeCallInterface.class);
                MethodInfo info = new MethodInfo(method, pInterface);
                mMethodMap.put(pInterface.uriPath(), info);

                count++;
            }
        }

        return count;
    }

    public void unregister() {
        mMethodMap = null;
        mInvokeObject = null;
    }

    public Object getRegisteredObject() {
        return mInvokeObject;
    }

    public boolean containsMethodPath(String path) {
        return (mMethodMap != null && mMethodMap.containsKey(path));
    }

    public MethodInfo getMethodInfo(String path) {
        return (mMethodMap == null ? null : mMethodMap.get(path));
    }

    @Override
    public InputStream createStream(String path) {
        InputStream result = null;
        AppLog.logd(AppLogChannel.DEBUG, "[invoke_response] create stream url:%s", path);

        // Only the parsed path is used for lookup, so "/native/foo?(int)a=3" looks up
        // "/native/foo" and the query feeds the arguments.
        Uri uri = Uri.parse(path);
        if (mInvokeObject == null || mMethodMap == null) {
            AppLog.logd(AppLogChannel.DEBUG, "[invoke_response] not register any invoke object.");

        } else {
            // Unregistered paths under /native/ are answered with a plain success response
            if (uri.getPath().startsWith(URI_PATH_NATIVE) && mMethodMap.get(uri.getPath()) == null) {
                AppLog.logd(AppLogChannel.DEBUG, "[invoke_response]'native/' searched!");
                // This replaces the shared body text, so the following stream carries exactly
                // "__SUCCESS__".
                setString(URI_RESPONSE_SUCCESS);
                result = super.createStream(path);

            } else if (mMethodMap.get(uri.getPath()) == null) {
                AppLog.logd(AppLogChannel.DEBUG, "[invoke_response] method map not contains the path %s",
                        uri.getPath());
            } else {
                MethodInfo info = mMethodMap.get(uri.getPath());

                try {
                    // A null return from the invoked method yields an empty body rather than a
                    // null stream.
                    Object obj = invokeMethod(uri, mInvokeObject, info.getMethod());
                    if (obj != null) {
                        AppLog.logd(AppLogChannel.DEBUG, "[invoke_response] result : " + obj.toString());
                        setString(obj.toString());

                    } else {
                        setString("");
                    }
                    result = super.createStream(path);

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    AppLog.logd(AppLogChannel.DEBUG, "[invoke_response] illegal access exception: %s",
                            e.getMessage());

                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    AppLog.logd(AppLogChannel.DEBUG, "[invoke_response] invoke target exception: %s",
                            e.getMessage());

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    AppLog.logd(AppLogChannel.DEBUG, "[invoke_response] illegal argument exception: %s",
                            e.getMessage());
                }
            }
        }

        return result;
    }

    public Object invokeMethod(Uri uri, Object obj, Method method) throws IllegalAccessException,
            InvocationTargetException, IllegalArgumentException {
        // params is null when the URI has no query; Method.invoke accepts null arguments for a
        // method that takes none.
        Object result = null;

        Object[] params = getUriMethodParams(uri);
        AppLog.logd(AppLogChannel.DEBUG, "[invoke_response] invokeMethod: %s params:%d", uri.toString(),
                params == null ? 0 : params.length);

        // Static methods are invoked without a receiver, so the registered object is only needed
        // for instance methods.
        if (Modifier.isStatic(method.getModifiers())) {
            result = method.invoke(null, params);
        } else {
            result = method.invoke(obj, params);
        }

        return result;
    }

    /**
     * Returns null rather than an empty array when there are no query names. Each distinct name
     * gives one argument, and getQueryParameter returns that name's first value, so "a=1&a=2"
     * gives the single argument "1".
     */
    public Object[] getUriMethodParams(Uri uri) {
        Object[] params = null;
        Set<String> paramNameSet = getQueryParameterNames(uri);

        if (paramNameSet == null || paramNameSet.size() < 1) {
            return params;
        }

        AppLog.logd(AppLogChannel.DEBUG, "[invoke_response] param size: %d", paramNameSet.size());

        params = new Object[paramNameSet.size()];
        int index = 0;
        for (Iterator<String> iter = paramNameSet.iterator(); iter.hasNext(); ) {
            String key = iter.next();
            String value = uri.getQueryParameter(key);
            AppLog.logd(AppLogChannel.DEBUG, "key:%s value:%s", key, value);

            // A key prefix chooses the type: "(int)a=3" gives Integer 3, "(double)b=1.5" gives
            // Double 1.5, anything else stays a String. A non-numeric value throws
            // NumberFormatException, which createStream catches as an IllegalArgumentException.
            if (key.startsWith("(int)")) {
                params[index++] = Integer.valueOf(value);

            } else if (key.startsWith("(double)")) {
                params[index++] = Double.valueOf(value);

            } else {
                params[index++] = value;
            }
        }
        return params;
    }

    /**
     * Splits the encoded query on '&' and takes each segment's text up to its first '=', or the
     * whole segment, as the name. For example, "(int)a=3&b" gives "(int)a" then "b", decoded.
     * LinkedHashSet keeps first-seen order and drops repeats. An empty query string still yields
     * one empty name, because the loop body runs once before the check.
     */
    private Set<String> getQueryParameterNames(Uri uri) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return Collections.emptySet();
        }

        Set<String> names = new LinkedHashSet<String>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = next == -1 ? query.length() : next;

            int separator = query.indexOf('=', start);
            // An '=' found past end belongs to a later parameter, so the segment has no value
            // part.
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            names.add(Uri.decode(name));

            // Move start past the '&' to the next parameter.
            start = end + 1;
        } while (start < query.length());

        return Collections.unmodifiableSet(names);
    }

    /**
     * Pairs a method with its annotation and reads uriPath, sync and uiThread straight from the
     * annotation; createStream in this class uses only getMethod. It is an inner class, so each
     * instance holds a reference to its factory.
     */
    public class MethodInfo {

        private Method pMethod;
        private NativeCallInterface pInterface;

        public MethodInfo(Method method, NativeCallInterface pInterface) {
            this.pMethod = method;
            this.pInterface = pInterface;
        }

        public Method getMethod() {
            return pMethod;
        }

        public String getUriPath() {
            return pInterface.uriPath();
        }

        public boolean isSync() {
            return pInterface.sync();
        }

        public boolean isUiThread() {
            return pInterface.uiThread();
        }
    }
}
