// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation;

import com.selvavel.sdk.client.PagedCollectionResource;
import com.selvavel.sdk.client.QueryParam;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * One page of a collection resource: {"&lt;name&gt;": [...], "statistics": {...}, "next": ...}.
 * Subclasses hold the list under the name the resource uses. A page fetched through the SDK knows
 * where it came from, so {@link #allPages()} can walk on through the pages after it.
 */
public abstract class BaseCollectionRepresentation<T> extends BaseResourceRepresentation {

    private transient PagedCollectionResource<T, ? extends BaseCollectionRepresentation<T>> source;
    private transient int currentPage;
    private transient int pageSize;
    private transient QueryParam[] queryParams;

    /**
     * The elements of this page (the subclass's named list).
     */
    protected abstract List<T> elements();

    /**
     * Remembers where this page came from; called by the SDK after fetching it.
     */
    public void bindPaging(PagedCollectionResource<T, ? extends BaseCollectionRepresentation<T>> source,
            int currentPage, int pageSize, QueryParam[] queryParams) {
        this.source = source;
        this.currentPage = currentPage;
        this.pageSize = pageSize;
        this.queryParams = queryParams;
    }

    public int pageNumber() {
        return currentPage;
    }

    public int pageSize() {
        return pageSize;
    }

    public QueryParam[] queryParams() {
        return queryParams;
    }

    /**
     * The elements of this page and of every later page. The next page is fetched when this one
     * is used up, until a page comes back empty or shorter than the page size.
     */
    public Iterable<T> allPages() {
        return () -> new Iterator<T>() {
            private BaseCollectionRepresentation<T> page = BaseCollectionRepresentation.this;
            private Iterator<T> current = elementsOf(page).iterator();

            @Override
            public boolean hasNext() {
                while (!current.hasNext()) {
                    List<T> elements = elementsOf(page);
                    if (page.source == null || elements.isEmpty() || elements.size() < page.pageSize) {
                        return false;
                    }
                    page = page.source.getPage(page.currentPage + 1, page.pageSize, page.queryParams);
                    current = elementsOf(page).iterator();
                }
                return true;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return current.next();
            }
        };
    }

    private static <E> List<E> elementsOf(BaseCollectionRepresentation<E> page) {
        List<E> elements = page.elements();
        return elements == null ? Collections.emptyList() : elements;
    }
}
