// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

import com.selvavel.rest.representation.BaseCollectionRepresentation;

import jakarta.ws.rs.core.MediaType;

/**
 * A collection resource with a filter, read page by page with the query parameters pageSize and
 * currentPage (1-based). The named collections (ManagedObjectCollection, AlarmCollection ...)
 * only fix the path and the page type.
 */
public class PagedCollectionResource<T, P extends BaseCollectionRepresentation<T>> {

    public static final int DEFAULT_PAGE_SIZE = 5;

    private final RestConnector rest;
    private final String path;
    private final BaseFilter filter;
    private final Class<P> pageType;

    protected PagedCollectionResource(RestConnector rest, String path, BaseFilter filter, Class<P> pageType) {
        this.rest = rest;
        this.path = path;
        this.filter = filter;
        this.pageType = pageType;
    }

    /**
     * The first page with the default page size.
     */
    public P get() {
        return get(DEFAULT_PAGE_SIZE);
    }

    /**
     * The first page; the query parameters are added as they are to this and every later page.
     */
    public P get(int pageSize, QueryParam... queryParams) {
        return getPage(1, pageSize, queryParams);
    }

    /**
     * The page after the given one, with the same size and parameters; empty after the last.
     */
    public P getNextPage(P page) {
        return getPage(page.pageNumber() + 1, page.pageSize(), page.queryParams());
    }

    public P getPage(int currentPage, int pageSize, QueryParam... queryParams) {
        String url = RestConnector.withQuery(path, filter == null ? null : filter.getQueryParams(), queryParams);
        url = RestConnector.withQuery(url, null, new QueryParam(() -> "pageSize", String.valueOf(pageSize)),
                new QueryParam(() -> "currentPage", String.valueOf(currentPage)));
        P page = rest.get(url, MediaType.APPLICATION_JSON_TYPE, pageType);
        page.bindPaging(this, currentPage, pageSize, queryParams);
        return page;
    }
}
