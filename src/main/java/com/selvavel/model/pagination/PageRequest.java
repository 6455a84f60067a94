package com.selvavel.model.pagination;

import java.util.Optional;

/**
 * Pagination parameters of a query.
 *
 */
public class PageRequest implements Pageable {

    /**
     * The default minimum page size.
     */
    public static final int MIN_PAGE_SIZE = 1;

    /**
     * The default page size.
     */
    public static final int DEFAULT_PAGE_SIZE = 5;

    /**
     * A large page size.
     */
    public static final int LARGE_PAGE_SIZE = 100;

    /**
     * The default maximum page size.
     */
    public static final int MAX_PAGE_SIZE = 2000;

    /**
     * A large page size.
     */
    private static final int INFINITE_PAGE_SIZE = 1000000;

    /**
     * The default current page.
     */
    public static final int DEFAULT_CURRENT_PAGE = 1;

    /**
     * The total number of elements per page.
     */
    private int pageSize = 0;

    /**
     * The current page number.
     */
    private int currentPage = 0;

    /**
     * true to return the total pages, false otherwise.
     */
    private boolean withTotalPages = false;

    private boolean withTotalElements = false;

    /**
     * Descending list of elements.
     */
    private boolean descending = false;

    /**
     * Empty means the offset is derived from the page number and page size.
     */
    private Optional<Integer> offset = Optional.empty();

    /**
     * Request for a single element.
     */
    public static PageRequest singlePageRequest() {
        return new PageRequest(PageRequest.MIN_PAGE_SIZE, DEFAULT_CURRENT_PAGE);
    }

    /**
     * Default page request.
     */
    public static PageRequest defaultPageRequest() {
        return new PageRequest(DEFAULT_PAGE_SIZE, DEFAULT_CURRENT_PAGE);
    }

    /**
     * Large page request.
     */
    public static PageRequest largePageRequest() {
        return new PageRequest(LARGE_PAGE_SIZE, DEFAULT_CURRENT_PAGE);
    }

    /**
     * Infinite page request.
     */
    public static PageRequest infinitePageRequest() {
        // Uses a page size of 1,000,000. setUpValidPageSize never applies MAX_PAGE_SIZE, so
        // nothing caps it.
        return new PageRequest(INFINITE_PAGE_SIZE, DEFAULT_CURRENT_PAGE);
    }

    /**
     * Default constructor.
     */
    public PageRequest() {
        this(DEFAULT_PAGE_SIZE, DEFAULT_CURRENT_PAGE);
    }

    /**
     * Constructor which sets the pagination fields from a given instance of Pageable.
     */
    public PageRequest(Pageable pageable) {
        // Values pass through the validating constructor, so a size of 0 becomes 1.
        // withTotalPages, descending and offset are copied only from another PageRequest; any
        // other Pageable leaves them at their defaults.
        this(pageable.getPageSize(), pageable.getPageNumber());
        if(pageable instanceof PageRequest) {
            PageRequest source = (PageRequest) pageable;
            this.setWithTotalPages(source.isWithTotalPages());
            this.setWithTotalElements(source.isWithTotalElements());
            this.setDescending(source.isDescending());
            this.offset = source.offset;
        }
    }

    /**
     * Constructor with a specific page size and current page.
     */
    public PageRequest(int pageSize, int currentPage) {
        setUpValidPageSize(pageSize);
        setUpValidCurrentPage(currentPage);
    }

    /**
     * Constructor with a specific page size, current page and totalPages boolean.
     */
    public PageRequest(int pageSize, int currentPage, boolean withTotalPages) {
        this(pageSize, currentPage);
        this.withTotalPages = withTotalPages;
    }

    /**
     * Constructor with a specific page size, current page, totalPages boolean and descending order.
     */
    public PageRequest(int pageSize, int currentPage, boolean withTotalPages, boolean descending) {
        this(pageSize, currentPage, withTotalPages);
        this.descending = descending;
    }

    /**
     * @return Total number of elements per page.
     */
    @Override
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Set the total number of elements per page.
     */
    public void setPageSize(int pageSize) {
        setUpValidPageSize(pageSize);
    }

    /**
     * @return Page number of the queryset.
     */
    @Override
    public int getPageNumber() {
        return currentPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Set the page number of the queryset.
     */
    public void setCurrentPage(int currentPage) {
        setUpValidCurrentPage(currentPage);
    }

    /**
     * @return true to return the total pages, false otherwise
     */
    public boolean isWithTotalPages() {
        return withTotalPages;
    }

    /**
     * Set true to return the total pages, False not the total pages.
     */
    public void setWithTotalPages(boolean returnTotalPages) {
        this.withTotalPages = returnTotalPages;
    }

    /**
     * @return true to return the total elements, false otherwise
     */
    public boolean isWithTotalElements() {
        return withTotalElements;
    }

    /**
     * Set true to return the total elements, False not the total elements.
     */
    public void setWithTotalElements(boolean returnTotalElements) {
        this.withTotalElements = returnTotalElements;
    }

    /**
     * @return true for descending order, false otherwise
     */
    public boolean isDescending() {
        return descending;
    }

    /**
     * @param descending true for descending order, false otherwise
     */
    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    /**
     * Amount of elements to skip.
     */
    @Override
    public int getOffset() {
        // An explicit offset takes precedence. Otherwise pages are 1-based, so page 3 of size 10
        // skips 20 elements.
        return offset.orElse((currentPage - 1) * pageSize);
    }

    /**
     * Returns an adjusted copy; this request is left unchanged.
     */
    public PageRequest withDescending(boolean value) {
        PageRequest pageRequest = new PageRequest(this);
        pageRequest.descending = value;
        return pageRequest;
    }

    public PageRequest withPageSize(int pageSize) {
        PageRequest pageRequest = new PageRequest(this);
        pageRequest.setPageSize(pageSize);
        return pageRequest;
    }

    /**
     * Returns a copy with the page number one higher, so page 1 yields page 2.
     */
    public PageRequest nextPage() {
        PageRequest pageRequest = new PageRequest(this);
        pageRequest.setUpValidCurrentPage(getCurrentPage() + 1);
        return pageRequest;
    }

    @Override
    public String toString() {
        return String.format("PageRequest [pageSize=%s, currentPage=%s]", pageSize, currentPage);
    }

    // region Private Methods

    private void setUpValidPageSize(int pageSize) {
        // Sizes below MIN_PAGE_SIZE, including zero and negative values, are raised to 1. No upper
        // limit is applied.
        this.pageSize = (pageSize < MIN_PAGE_SIZE) ? MIN_PAGE_SIZE : pageSize;
    }

    private void setUpValidCurrentPage(int currentPage) {
        // Only 0 is replaced by page 1; negative page numbers are kept as given.
        this.currentPage = (currentPage == 0) ? DEFAULT_CURRENT_PAGE : currentPage;
    }

    // endregion

    @Override
    public boolean equals(final Object o) {
      if (o == this) return true;
      if (!(o instanceof PageRequest)) return false;
      final PageRequest other = (PageRequest) o;
      // canEqual keeps equality symmetric when a subclass overrides it.
      if (!other.canEqual(this)) return false;
      // Descending order plays no part in equality or the hash. Offsets are compared by their
      // effective value, so an explicit offset equal to the derived one matches.
      if(this.getPageSize() != other.getPageSize()) return false;
      if(this.getCurrentPage() != other.getCurrentPage()) return false;
      if(this.isWithTotalPages() != other.isWithTotalPages()) return false;
      if(this.isWithTotalElements() != other.isWithTotalElements()) return false;
      if(this.getOffset() != other.getOffset()) return false;
      return true;
    }

    protected boolean canEqual(final Object other) {
      return other instanceof PageRequest;
    }

    @Override
    public int hashCode() {
      final int PRIME = 59;
      int result = 1;
      result = result * PRIME + this.getPageSize();
      result = result * PRIME + this.getCurrentPage();
      result = result * PRIME + (this.isWithTotalPages() ? 79 : 97);
      result = result * PRIME + (this.isWithTotalElements() ? 79 : 97);
      result = result * PRIME + this.getOffset();
      return result;
    }

}
