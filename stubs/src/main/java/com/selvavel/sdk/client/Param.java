// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

/**
 * The name of a query parameter.
 */
@FunctionalInterface
public interface Param {

    String getName();
}
