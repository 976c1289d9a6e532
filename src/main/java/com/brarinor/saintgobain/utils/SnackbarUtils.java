package com.brarinor.saintgobain.utils;

/**
 * Holds one eagerly created INSTANCE, and the private constructor blocks any other.
 */
public final class SnackbarUtils {
    public static final SnackbarUtils INSTANCE = new SnackbarUtils();

    private SnackbarUtils() {
    }
}
