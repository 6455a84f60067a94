// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.inventory;

import com.selvavel.model.idtype.GId;
import com.selvavel.model.util.ExtensibilityConverter;
import com.selvavel.sdk.client.BaseFilter;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Filter of managed objects: type, fragment, ids, owner.
 */
public class InventoryFilter extends BaseFilter {

    public static InventoryFilter searchInventory() {
        return new InventoryFilter();
    }

    public InventoryFilter byType(String type) {
        put("type", type);
        return this;
    }

    /**
     * Objects that carry the fragment of the given class.
     */
    public InventoryFilter byFragmentType(Class<?> fragmentClass) {
        put("fragmentType", ExtensibilityConverter.classToStringRepresentation(fragmentClass));
        return this;
    }

    public InventoryFilter byIds(GId... ids) {
        put("ids", Arrays.stream(ids).map(GId::getValue).collect(Collectors.joining(",")));
        return this;
    }

    public InventoryFilter byOwner(String owner) {
        put("owner", owner);
        return this;
    }
}
