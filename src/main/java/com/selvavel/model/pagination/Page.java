/*
 * Holds one page of results with its paging metadata: the content, a request giving page size and
 * 1-based current page, optional totals and optional coordinates. Pages come either from the
 * constructors, which derive the current page or the total pages through PageUtils, or from the
 * nested builder. The map, filter and flatMap methods use that builder to copy a page's metadata
 * onto new content. Navigation answers come from the coordinates when they are set, and otherwise
 * from the request and the total pages.
 */
package com.selvavel.model.pagination;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class Page<T> implements Iterable<T> {

    private PageContent<T> content;
    private PageRequest pageRequest;
    /**
     * Null means the total is unknown, and hasNext then reports a next page.
     */
    private Integer totalPages;
    private Long totalElements;
    /**
     * When set, this overrides the request-based answers of hasNext and hasPrevious.
     */
    private PageCoordinates pageCoordinates;

    /**
     * Starts with empty content and the default request of size 5 on page 1; both totals stay
     * null.
     */
    public Page() {
        this.content = PageContents.of();
        this.pageRequest = PageRequest.defaultPageRequest();
    }

    /**
     * Constructor based on the number of skipped items and the page size.
     */
    public Page(List<T> content, int skippedItems, int pageSize, long allItemsSize) {
        // The current page is derived from the skip count: skipping 10 items at size 5 gives page
        // 10 / 5 + 1 = 3.
        this(content, new PageRequest(pageSize, PageUtils.countCurrentPage(skippedItems, pageSize)), allItemsSize);
    }

    /**
     * Constructor based on counted properties
     */
    public Page(List<T> content, Pageable request, long allItemsSize) {
        this.content = PageContents.of(content);
        // Builds a new request from the given Pageable, so later changes to this page's request do
        // not reach the caller's object.
        this.pageRequest = new PageRequest(request);
        // Only total pages is derived here; total elements stays null. For page size 5 and 12
        // items this gives ceil(12 / 5.0) = 3.
        this.totalPages = PageUtils.countTotalPages(pageRequest.getPageSize(), allItemsSize);
    }

    /**
     * Constructor based on the whole list of elements counted properties.
     */
    public Page(List<T> allItems, Pageable request) {
        // Slices the full list down to the requested page: with 12 items, page 3 and size 5, the
        // content is items 10 and 11 and the total stays 12.
        this(PageUtils.subList(allItems, request), request, allItems.size());
    }

    public void setContent(List<T> content) {
        this.content = PageContents.of(content);
    }

    public void setContent(PageContent<T> content) {
        this.content = content;
    }

    public Optional<T> first() {
        return content.first();
    }

    public void setPageSize(int pageSize) {
        this.pageRequest.setPageSize(pageSize);
    }

    public int getPageSize() {
        return this.pageRequest.getPageSize();
    }

    public void setCurrentPage(int currentPage) {
        this.pageRequest.setCurrentPage(currentPage);
    }

    public int getCurrentPage() {
        return pageRequest.getCurrentPage();
    }

    public boolean hasNext() {
        // Coordinates take priority when present. Without them, an unknown total counts as having
        // a next page, page 2 of 3 has one, and page 3 of 3 has none.
        if(pageCoordinates == null) {
            return totalPages == null || pageRequest.getCurrentPage() < totalPages.intValue();
        }
        return pageCoordinates.isHasNext();
    }

    public boolean hasPrevious() {
        if(pageCoordinates == null) {
            // Pages are 1-based, so only page 1 lacks a predecessor.
            return pageRequest.getCurrentPage() > 1;
        }
        return pageCoordinates.isHasPrevious();
    }

    public boolean isEmpty() {
        // Content can be null because setContent(PageContent) stores whatever it is given.
        return content == null || content.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return content.iterator();
    }

    public <K> Page<K> map(Function<? super T, K> mapper) {
        // The result keeps this page's request, totals and coordinates and replaces only the
        // content; the request object itself is shared, not copied.
        return Page.of(this)
                .content(content.map(mapper))
                .build();
    }

    public Page<T> filter(Predicate<T> filter) {
        return Page.of(this)
                .content(content.filter(filter))
                .build();
    }

    public List<T> toList() {
        return content.toList();
    }

    public Set<T> toSet() {
        return content.toSet();
    }

    public Stream<T> stream() {
      // Built on Iterable's default spliterator, which walks the content iterator.
      return StreamSupport.stream(spliterator(), false);
    }

    public Stream<T> parallelStream() {
      return StreamSupport.stream(spliterator(), true);
    }

    @Override
    public String toString() {
        return "Page{" +
                ", pageRequest=" + pageRequest +
                ", totalPages=" + totalPages +
                '}';
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((content == null) ? 0 : content.hashCode());
        result = prime * result + ((pageRequest == null) ? 0 : pageRequest.hashCode());
        result = prime * result + ((totalElements == null) ? 0 : totalElements.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        @SuppressWarnings("rawtypes")
        Page other = (Page) obj;
        // Content is compared element by element in iteration order rather than by the content
        // object's own equals; total pages and coordinates take no part in equality.
        if (content == null) {
            if (other.content != null)
                return false;
        } else
            if (other.content == null || !Iterables.elementsEqual(content, other.content))
                return false;
        if (pageRequest == null) {
            if (other.pageRequest != null)
                return false;
        } else if (!pageRequest.equals(other.pageRequest))
            return false;
        if (!Objects.equals(totalElements, other.totalElements)) {
          return false;
        }
        return true;
    }

    public static <T> Page<T> empty() {
        return Page.<T>of().build();
    }

    public static <T> PageBuilder<T> of(Page<T> content) {
        return new PageBuilder<>(content);
    }

    public static <T> PageBuilder<T> of(PageContent<T> content) {
        return new PageBuilder<>().content(content);
    }

    public static <T> PageBuilder<T> of() {
        return new PageBuilder<>();
    }

    public static <T> PageBuilder<T> of(T... elements) {
        return of(PageContents.of(elements));
    }

    public static <T> PageBuilder<T> of(Iterable<T> elements) {
        return of(PageContents.of(elements));
    }

    @SuppressWarnings("unchecked")
    public <K> Page<K> flatMap(Function<T, ? extends Iterable<K>> mapper) {
        // The content's foldMap builds the new content from the iterables the mapper returns, and
        // the metadata carries over as in map.
        return of(this).content(content.foldMap(mapper)).build();
    }

    // region Dto Methods

    public PageContent<T> getContent() {
        return content;
    }

    public PageRequest getPageRequest() {
        return pageRequest;
    }

    public Integer getTotalPages() {
        return totalPages;
    }

    public Long getTotalElements() {
      return totalElements;
    }

    public PageCoordinates getPageCoordinates() {
        return pageCoordinates;
    }

    public void setPageRequest(PageRequest pageRequest) {
        this.pageRequest = pageRequest;
    }

    public void setTotalPages(Integer totalPages) {
        this.totalPages = totalPages;
    }

    public void setPageCoordinates(PageCoordinates pageCoordinates) {
        this.pageCoordinates = pageCoordinates;
    }

    /**
     * Private, so total elements can only be set through the builder.
     */
    private void setTotalElements(Long totalElements) {
      this.totalElements = totalElements;
    }

    // endregion

    public static class PageBuilder<T> {

        /**
         * Held as a wildcard because content() can change the builder's element type; build casts
         * it back.
         */
        private PageContent<?> content;
        /**
         * Each builder gets a fresh default request of size 5 on page 1, unless it is replaced or
         * copied from a source page.
         */
        private PageRequest pageRequest = new PageRequest();
        private Integer totalPages;
        private Long totalElements;
        private PageCoordinates pageCoordinates;

        public PageBuilder() {
        }

        public PageBuilder(Page<T> source) {
            this.content = source.content;
            // Shares the source's request object, so calling currentPage or pageSize on this
            // builder also changes the source page's request.
            this.pageRequest = source.pageRequest;
            this.totalPages = source.totalPages;
            this.totalElements = source.totalElements;
            this.pageCoordinates = source.getPageCoordinates();
        }

        public <K> PageBuilder<K> content(PageContent<K> content) {
            this.content = content;
            // Unchecked cast: the same builder carries on under the new element type and keeps
            // every other setting.
            return (PageBuilder<K>) this;
        }

        public PageBuilder<T> pageRequest(PageRequest request) {
            this.pageRequest = request;
            return this;
        }

        public PageBuilder<T> currentPage(int current) {
            this.pageRequest.setCurrentPage(current);
            return this;
        }

        public PageBuilder<T> pageSize(int pageSize) {
            this.pageRequest.setPageSize(pageSize);
            return this;
        }

        public PageBuilder<T> totalPages(Integer totalPages) {
            this.totalPages = totalPages;
            return this;
        }

        public PageBuilder<T> totalElements(long totalElements) {
          // Any negative value, such as UNDEFINED_TOTAL, is stored as null, meaning unknown.
          if(totalElements > -1) {
            this.totalElements = totalElements;
          }
          else {
            this.totalElements = null;
          }
            return this;
        }

        public PageBuilder<T> totalPagesFromTotalElements(long totalElements) {
          if(totalElements > -1) {
            // Uses the page size set so far, so call this after pageSize or pageRequest; size 5
            // and 12 elements give 3 pages.
            return totalPages(PageUtils.countTotalPages(pageRequest.getPageSize(), totalElements));
          }
          else {
            return totalPages(null);
          }
        }

        public PageBuilder<T> pageCoordinates(PageCoordinates pageCoordinates) {
            this.pageCoordinates = pageCoordinates;
            return this;
        }

        @SuppressWarnings("unchecked")
        public Page<T> build() {
            Page<T> page = new Page<>();
            // Falls back to PageContents.of() when no content was set.
            page.setContent((PageContent<T>) MoreObjects.firstNonNull(content, PageContents.of()));
            page.setPageRequest(pageRequest);
            page.setTotalPages(totalPages);
            page.setTotalElements(totalElements);
            page.setPageCoordinates(pageCoordinates);
            return page;
        }

    }

}
