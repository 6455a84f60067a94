/*
 * Base for the command types: an operation id, a device id and an expiration time, plus the extra
 * properties inherited from Svenson's AbstractDynamicProperties. The setters name Svenson
 * converters, so JSON values are turned into GId and DateTime through IDTypeConverter and
 * DateTimeConverter when they are bound.
 */
package c8y.ua.command;

import com.selvavel.model.DateTimeConverter;
import com.selvavel.model.IDTypeConverter;
import com.selvavel.model.idtype.GId;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;
import org.svenson.AbstractDynamicProperties;
import org.svenson.JSONProperty;
import org.svenson.converter.JSONConverter;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public abstract class BaseOperation extends AbstractDynamicProperties {

    protected GId operationId;
    protected GId deviceId;
    protected DateTime expirationTime;

    /**
     * Leaves expirationTime null.
     */
    public BaseOperation(GId operationId, GId deviceId) {
        this.operationId = operationId;
        this.deviceId = deviceId;
    }

    @JSONConverter(type = IDTypeConverter.class)
    public void setOperationId(GId operationId) {
        this.operationId = operationId;
    }

    @JSONConverter(type = IDTypeConverter.class)
    public void setDeviceId(GId deviceId) {
        this.deviceId = deviceId;
    }

    @JSONConverter(type = DateTimeConverter.class)
    public void setExpirationTime(DateTime expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * Returns false here and is left out of JSON; ReadComplex overrides it to return true.
     */
    @JSONProperty(ignore = true)
    public boolean isTimeConsumingOperation(){
        return false;
    }
}
