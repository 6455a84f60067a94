/*
 * Serializable value holding a server's name, inventory id and local id; its generated setters
 * change only the name and local id, so two instances with the same inventory id stay equal and
 * hash alike.
 */
package com.selvavel.opcua.client.gateway;

import com.selvavel.model.idtype.GId;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@AllArgsConstructor
public class ServerIdentifier implements Serializable {

	private String name;

	// identity of a server is its inventory id only
	@EqualsAndHashCode.Include
	private final GId inventoryIdentifier;

	private String localIdentifier;

	/**
	 * Converts the text id with GId.asGId; name and local identifier start as null.
	 */
	public static ServerIdentifier of(final String serverId){
		return new ServerIdentifier(GId.asGId(serverId));
	}

	public ServerIdentifier(final GId inventoryIdentifier){
		this.inventoryIdentifier = inventoryIdentifier;
	}
}
