package com.android.internal.util;

/**
 * Stand-in for a framework interface that Android removed in API 30: ACRA 4.9.0 still loads it
 * when it starts, and the host here (Robolectric on SDK 35) no longer has it.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
