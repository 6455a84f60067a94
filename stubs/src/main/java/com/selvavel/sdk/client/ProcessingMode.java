// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

/**
 * How the platform treats data it receives, sent in the X-Selvavel-Processing-Mode header.
 */
public enum ProcessingMode {
    PERSISTENT, TRANSIENT, QUIESCENT, CEP
}
