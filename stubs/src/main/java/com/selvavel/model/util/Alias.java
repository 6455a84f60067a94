// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives a fragment class a JSON name other than the one derived from its class name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Alias {

    String value();
}
