/*
 * Stand-in for com.android.internal.util.Predicate, the one-method interface of the Android
 * platform's internal utilities that ACRA 4.9.2 still uses; API 35 no longer ships it, and
 * ACRA.init fails without it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
