// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.option;

import com.selvavel.model.option.OptionPK;
import com.selvavel.rest.representation.tenant.OptionRepresentation;
import com.selvavel.sdk.client.SDKException;

/**
 * System options of the platform (/tenant/system/options), e.g. ("system", "version").
 */
public interface SystemOptionApi {

    OptionRepresentation getOption(OptionPK key) throws SDKException;
}
