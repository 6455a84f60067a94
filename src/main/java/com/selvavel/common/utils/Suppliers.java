/*
 * Adapts java.util.function suppliers to Guava's memoizing suppliers and offers one shared raw
 * supplier that returns null.
 */
package com.selvavel.common.utils;

import com.google.common.base.Supplier;

import java.util.concurrent.TimeUnit;

public class Suppliers {

    /**
     * A one-constant enum gives a single shared instance.
     */
    private enum NullSupplier implements Supplier {
        INSTANCE {
            @Override
            public Object get() {
                return null;
            }
        }
    }

    public static Supplier nullSupplier() {
        return NullSupplier.INSTANCE;
    }

    public static <T> java.util.function.Supplier<T> memoize(java.util.function.Supplier<T> delegate) {
        // delegate::get adapts to Guava's Supplier; the delegate runs on the first get and that
        // value is returned after.
        return com.google.common.base.Suppliers.memoize(delegate::get);
    }

    public static <T> java.util.function.Supplier<T> memoizeWithExpiration(java.util.function.Supplier<T> delegate, long duration, TimeUnit unit) {
        // The cached value is recomputed on the first get after the duration passes; Guava
        // requires a positive duration.
        return com.google.common.base.Suppliers.memoizeWithExpiration(delegate::get, duration, unit);
    }
}
