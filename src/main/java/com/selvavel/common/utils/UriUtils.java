package com.selvavel.common.utils;

/**
 * Class with utility methods for URIs.
 * 
 */
public final class UriUtils {
    /**
     * Check if the path has a trailing {@code '/'}.
     * @param path the path, may be {@code null}.
     * @return {@code true} if the path has a trailing {@code '/'}.
     */
    public static boolean hasTrailingSlash(String path) {
        return path != null && path.endsWith("/");
    }

    /** this is a utility class and cannot be instantiated */
    private UriUtils() {
        // Throws even if the constructor is reached by reflection, so no instance can exist.
        throw new UnsupportedOperationException(
                "This is a utility class and cannot be instantiated");
    }
}
