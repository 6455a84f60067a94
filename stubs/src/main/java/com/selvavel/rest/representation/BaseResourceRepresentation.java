// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation;

import org.svenson.AbstractDynamicProperties;

/**
 * Base of the plain representations. Keys the class does not declare (such as "self") are kept
 * as dynamic properties instead of failing the parse.
 */
public abstract class BaseResourceRepresentation extends AbstractDynamicProperties implements ResourceRepresentation {
}
