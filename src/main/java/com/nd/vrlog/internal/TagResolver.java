/*
 * Derives default log tags from the call stack. getDefTag takes the frame of the code that called
 * the logger and looks up a tag registered for its class, falling back to the next frame's class.
 * It then puts that tag in front of a Class.method(L:line) label. Tags are read from a static
 * concurrent map keyed by class or package name.
 */
package com.nd.vrlog.internal;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TagResolver {

    private static Map<String, String> classTags = new ConcurrentHashMap<>();

    protected static String getDefTag() {
        // Frame 0 is this method, 1 the Log method that called it, 2 the code calling Log, and 3
        // that code's caller.
        StackTraceElement[] st = new Throwable().getStackTrace();
        String tag1 = lookupTag(st[2].getClassName());
        if (TextUtils.isEmpty(tag1)) {
            tag1 = lookupTag(st[3].getClassName());
        }
        if (TextUtils.isEmpty(tag1)) {
            return formatElement(st[2]);
        }
        else {
            return tag1 + "-" + formatElement(st[2]);
        }
    }

    private static String formatElement(StackTraceElement element) {
        final String className = element.getClassName();
        return String.format("%s.%s(L:%d)",
                className.substring(className.lastIndexOf(".") + 1),
                element.getMethodName(),
                element.getLineNumber());
    }

    // Looks up a tag for the class, then its outer class, then up to two parent packages
    protected static String lookupTag(final String key) {
        final String retTag;

        if (classTags != null && classTags.size() > 0) {
            if (classTags.containsKey(key)) {
                retTag = classTags.get(key);
            }
            else {
                if (key.indexOf("$") > -1) {
                    final String key2 = key.substring(0, key.lastIndexOf("$"));
                    if (classTags.containsKey(key2)) {
                        return classTags.get(key2);
                    }
                }

                if (isRootName(key)) {
                    retTag = "";
                }
                else {
                    // E.g. com.a.b.Main tries com.a.b, then com.a; an inner class
                    // com.a.b.Main$Inner also cuts at the last dot, to com.a.b.
                    final String key1 = key.substring(0, key.lastIndexOf("."));
                    if (classTags.containsKey(key1)) {
                        retTag = classTags.get(key1);
                    }
                    else if (isRootName(key1)) {
                        retTag = "";
                    }
                    else {
                        final String key0 = key1.substring(0, key1.lastIndexOf("."));
                        retTag = classTags.containsKey(key0) ? classTags.get(key0) : "";
                    }
                }
            }
        }
        else {
            retTag = "";
        }

        return retTag;
    }

    protected static boolean isRootName(String key) {
        // Stops the walk at an empty name, a name without a dot, or exactly com.nd.
        return TextUtils.isEmpty(key) || key.lastIndexOf(".") < 0 || key.equals("com.nd");
    }
}
