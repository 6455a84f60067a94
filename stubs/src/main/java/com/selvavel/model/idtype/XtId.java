// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.idtype;

import com.selvavel.model.ID;

/**
 * An external id (type and value) as the identity model hands it back.
 */
public class XtId extends ID {

    private static final long serialVersionUID = 1L;

    public XtId(String type, String value) {
        super(type, value);
    }
}
