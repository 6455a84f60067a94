// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.pagination;

/**
 * The paging of a query: page size, page number (from 1) and the number of elements to skip.
 */
public interface Pageable {

    int getPageSize();

    int getPageNumber();

    int getOffset();
}
