/*
 * Holds a device registration request that maps to and from JSON. Lombok generates the accessors,
 * while the hand-written getters tell svenson to drop a null group or type and to convert the
 * creation time. Equality rests on id alone, and toString shows only the fields marked for it.
 * Extra JSON attributes enter through addProperties into the JSONBase property store. The static
 * toId and byId helpers give Guava functions and predicates for mapping or filtering collections
 * of requests by id.
 */
package com.selvavel.model.device;

import com.selvavel.model.DateTimeConverter;
import com.selvavel.model.JSONBase;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Map;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.joda.time.DateTime;
import org.svenson.JSONProperty;
import org.svenson.converter.JSONConverter;

/**
 * The builder method name is left empty, so Lombok generates no static builder() method, and
 * newDeviceRequest() below is the way in to the builder.
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder(builderMethodName = "")
@Data
@EqualsAndHashCode(callSuper = false, onlyExplicitlyIncluded = true)
@ToString(callSuper = false, onlyExplicitlyIncluded = true)
public class NewDeviceRequest extends JSONBase {

    /**
     * id is the only field in equals and hashCode, so two requests with the same id are equal even
     * when status, owner or token differ.
     */
    @ToString.Include
    @EqualsAndHashCode.Include
    private String id;
    @ToString.Include
    private NewDeviceStatus status;
    @ToString.Include
    private String tenantId;
    private String groupId;
    @ToString.Include
    private String type;
    @ToString.Include
    private String owner;
    @ToString.Include
    private DateTime creationTime;
    
    /**
     * ignoreIfNull leaves groupId out of the serialized JSON when it is null.
     */
    @JSONProperty(ignoreIfNull = true)
    public String getGroupId()
    {
        return groupId;
    }

    @JSONProperty(ignoreIfNull = true)
	public String getType()
	{
		return type;
	}

    /**
     * DateTimeConverter serializes the creation time, instead of svenson treating the DateTime as
     * a plain bean.
     */
    @JSONConverter(type = DateTimeConverter.class)
	public DateTime getCreationTime() {
		return creationTime;
	}

	/**
	 * Without ToString.Include, the security token never appears in toString output.
	 */
	private String securityToken;
    
    /**
     * A null map is a no-op. Otherwise each entry goes to the base class setProperty with its key
     * and value unchanged.
     */
    public void addProperties(final Map<String, Object> properties) {
        if (properties == null) {
            return;
        }
        for (final Map.Entry<String, Object> propEntry : properties.entrySet()) {
            super.setProperty(propEntry.getKey(), propEntry.getValue());
        }
    }
    
    public static Function<NewDeviceRequest, String> toId() {
        return new Function<NewDeviceRequest, String>() {
            @Override
            public String apply(final NewDeviceRequest newDeviceRequest) {
                return newDeviceRequest.getId();
            }
        };
    }
    
    public static Predicate<NewDeviceRequest> byId(final String id) {
        return new Predicate<NewDeviceRequest>() {
            @Override
            public boolean apply(@Nullable final NewDeviceRequest input) {
                // Because equals is called on the captured id, a predicate built with a null id
                // throws when applied.
                return id.equals(input.getId());
            }
        };
    }

    public static NewDeviceRequestBuilder newDeviceRequest() {
        return new NewDeviceRequestBuilder();
    }

}
