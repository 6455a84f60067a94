/*
 * Answers whether a source id exists in the inventory while limiting inventory lookups through two
 * caches. checkSourceAvailability reads an ExpiringMap whose loader queries inventoryApi on a miss
 * and gives each entry its own lifetime: 5 seconds for sources found, 3600 seconds for sources
 * answering 404. Missing sources are also written to a separate Guava cache. isKnownMissingSource
 * checks only that cache and triggers no lookup, so it reports only sources that an earlier load
 * found missing.
 */
package com.selvavel.opcua.client.gateway.platform.repository;

import com.selvavel.model.idtype.GId;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringEntryLoader;
import net.jodah.expiringmap.ExpiringMap;
import net.jodah.expiringmap.ExpiringValue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Caches whether sources of incoming data exist in the inventory
 */
@Service
public class InventoryPresence {

    private static final Logger log = LoggerFactory.getLogger(InventoryPresence.class);

    /**
     * Lifetimes are in seconds, and missing sources are remembered far longer than present ones.
     */
    private static final long ENTRY_LIFETIME_MISSING = 3600L;
    private static final long ENTRY_LIFETIME_EXISTING = 5L;

    @SuppressWarnings("unchecked")
    private ExpiringMap<GId, Boolean> inventoryPresenceCache = ExpiringMap.builder()
            .expiringEntryLoader(new ExpiringInventoryPresenceLoader()).build();
    private Cache<GId, String> inventoryMissingCache = CacheBuilder.newBuilder().expireAfterWrite(ENTRY_LIFETIME_MISSING, TimeUnit.SECONDS).build();
    
    @Autowired
	private InventoryApi inventoryApi;
    
    public boolean isKnownMissingSource(GId source) {
        String value = inventoryMissingCache.getIfPresent(source);
        // getIfPresent returns null both for entries never stored and for entries that have
        // expired, and both count as not missing.
        if (StringUtils.isNotEmpty(value)) {
            return true;
        }
        return false;
    }
	
    public boolean checkSourceAvailability(GId source) {
    	// A missing or expired entry triggers the loader, so this call may perform an inventory
    	// request.
    	return inventoryPresenceCache.get(source);
    }

	/**
	 * Any SDK error other than 404 is rethrown here and handled by the loader's catch block.
	 */
	private boolean canAccessInventory(GId source) throws Exception {
        try {
            inventoryApi.get(source);
            log.debug("Validated inventory availability for mo {} (exists)", source);
            return true;
        } catch (SDKException e) {
            if (e.getHttpStatus() == 404) {
            	log.debug("Cannot find {} in Inventory", source);
                return false;
            }
            throw e;
        }
    }

    private class ExpiringInventoryPresenceLoader implements ExpiringEntryLoader<GId, Boolean> {

		@Override
		public ExpiringValue<Boolean> load(GId gId) {
            log.debug("Lazy loading availability for source {}", gId);

			try {
	            boolean accessible = canAccessInventory(gId);
	            long cacheDuration = 0L;
	            
	            if (accessible) {
	                cacheDuration = ENTRY_LIFETIME_EXISTING;
	            } else {
	            	cacheDuration = ENTRY_LIFETIME_MISSING;
	                inventoryMissingCache.put(gId, gId.getValue());
	            }
                log.debug("Returning Expiring Value with gId {}", gId);

                // ExpirationPolicy.CREATED counts the lifetime from insertion, so reading an entry
                // does not extend it.
                return new ExpiringValue<>(accessible, ExpirationPolicy.CREATED, cacheDuration, TimeUnit.SECONDS);

                
            	
            } catch (Exception e) {
                // Errors are cached as present for the short lifetime, so the check runs again
                // after 5 seconds instead of marking the source missing for an hour.
                log.error("Cannot check inventory presence of the source {}", gId, e);
                log.debug("Saving inventory source {} as present for short interval", gId, e);
                return new ExpiringValue<>(true, ExpirationPolicy.CREATED, ENTRY_LIFETIME_EXISTING, TimeUnit.SECONDS);
            }
			
		}
    	
    }
    

    
}
