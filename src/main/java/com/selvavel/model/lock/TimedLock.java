/*
 * Defines a lock document keyed by a GId and carrying an expiration time. The getter is annotated
 * for DateTimeConverter, so the date serializes through that converter.
 */
package com.selvavel.model.lock;

import com.selvavel.model.DateTimeConverter;
import com.selvavel.model.Document;
import com.selvavel.model.idtype.GId;
import com.selvavel.model.util.DateTimeUtils;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.joda.time.DateTime;
import org.svenson.converter.JSONConverter;

@ToString(callSuper = false)
@NoArgsConstructor
public class TimedLock extends Document<GId> {

    public TimedLock(final GId id) {
        super(id);
    }

    public TimedLock(final GId id, final DateTime expirationDate) {
        super(id);
        this.expirationDate = expirationDate;
    }

    /**
     * onMethod_ places JSONConverter on the generated getExpirationDate.
     */
    @Getter(onMethod_ = @JSONConverter(type = DateTimeConverter.class))
    private DateTime expirationDate;

    public void setExpirationDate(final DateTime expirationDate) {
        // The setter runs checkChronologyUTC before storing the date, but the two-argument
        // constructor assigns the field directly and skips that call.
        DateTimeUtils.checkChronologyUTC(expirationDate);
        this.expirationDate = expirationDate;
    }

}
