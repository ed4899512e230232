package com.android.internal.util;

/**
 * A condition on a value. Hidden in the Android framework and absent from the android-all jar the
 * app compiles against, so the app carries it.
 */
public interface Predicate<T> {

    boolean apply(T t);
}
