// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model;

import com.selvavel.model.idtype.GId;

import org.svenson.converter.TypeConverter;

/**
 * Svenson converter between a GId and its JSON string.
 */
public class IDTypeConverter implements TypeConverter {

    @Override
    public Object fromJSON(Object in) {
        if (in == null || in instanceof GId) {
            return in;
        }
        return new GId(in.toString());
    }

    @Override
    public Object toJSON(Object in) {
        return in == null ? null : ((GId) in).getValue();
    }
}
