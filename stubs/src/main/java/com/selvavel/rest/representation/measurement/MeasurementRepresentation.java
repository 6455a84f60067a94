// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.measurement;

import com.selvavel.rest.representation.SourcedRepresentation;

/**
 * A measurement: source, type and time, with the values as fragments
 * ({"&lt;fragment&gt;": {"&lt;series&gt;": {"value": n, "unit": u}}}).
 */
public class MeasurementRepresentation extends SourcedRepresentation {
}
