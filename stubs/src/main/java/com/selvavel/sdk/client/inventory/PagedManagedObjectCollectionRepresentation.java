// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.inventory;

import com.selvavel.rest.representation.inventory.ManagedObjectCollectionRepresentation;

/**
 * A page of managed objects fetched through a {@link ManagedObjectCollection}; allPages() walks
 * on through the later pages.
 */
public class PagedManagedObjectCollectionRepresentation extends ManagedObjectCollectionRepresentation {
}
