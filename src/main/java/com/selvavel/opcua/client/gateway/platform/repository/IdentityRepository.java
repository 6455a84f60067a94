/*
 * Looks up and creates external identities bound to managed objects through IdentityApi. get turns
 * a 404 into an empty Optional. The retrying create calls itself until a request succeeds or the
 * retry budget is spent, and the exception from the last attempt then propagates.
 */
package com.selvavel.opcua.client.gateway.platform.repository;

import com.selvavel.model.ID;
import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.identity.IdentityApi;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class IdentityRepository {

    private static final Logger log = LoggerFactory.getLogger(IdentityRepository.class);

    private final IdentityApi identityApi;

	
    /**
     * A null result also yields empty; SDK failures other than 404 are rethrown.
     */
    public Optional<ExternalIDRepresentation> get(ID id) {
		try {
			ExternalIDRepresentation existingExternalId = identityApi.getExternalId(id);
			return Optional.ofNullable(existingExternalId);
		} catch (SDKException ex) {
			if (ex.getHttpStatus() == 404) {
				return Optional.empty();
			}
			throw ex;
		}
	}
	
	/**
	 * With retries = 2, a call that keeps failing is tried at 2, then 1, then 0, where the
	 * exception escapes: three attempts in all. Every Exception is retried, with no delay between
	 * attempts.
	 */
	public ExternalIDRepresentation create(ID identity, GId managedObjectId, int retries) {
		if (retries < 1) {
			return create(identity, managedObjectId);
		}
		try {
			return create(identity, managedObjectId);
		} catch (Exception e) {
			log.warn("Error creating identity: {}, retrying..", e.getMessage());
			retries--;
			return create(identity, managedObjectId, retries);
		}
	}
    
	/**
	 * Copies the value and type of the ID into a new external-id representation, linked to a
	 * managed-object stub that carries only the given id.
	 */
	public ExternalIDRepresentation create(ID id, GId managedObjectId) {
		ExternalIDRepresentation externalId = new ExternalIDRepresentation();
		externalId.setExternalId(id.getValue());
		externalId.setType(id.getType());
		ManagedObjectRepresentation managedObjectRepresentation = new ManagedObjectRepresentation();
		managedObjectRepresentation.setId(managedObjectId);
		externalId.setManagedObject(managedObjectRepresentation);
		return identityApi.create(externalId);
	}

    @Autowired
    public IdentityRepository(IdentityApi identityApi) {
        this.identityApi = identityApi;
    }
}
