// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.application.microservice;

/**
 * The schema of a configuration option's value. No caller reads or sets any of its members, so
 * it has none.
 */
public class ConfigurationOptionSchema {
}
