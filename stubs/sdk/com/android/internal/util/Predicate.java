package com.android.internal.util;

/**
 * Stand-in for the Android framework's hidden Predicate (a condition on a value), which the account
 * client's User imports; it is absent from the android-all jar the app compiles against.
 */
public interface Predicate<T> {

    boolean apply(T t);
}
