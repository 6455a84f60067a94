// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.measurement;

import com.selvavel.sdk.client.BaseFilter;

/**
 * Filter of measurements. The gateway sets no criteria, so none are offered.
 */
public class MeasurementFilter extends BaseFilter {
}
