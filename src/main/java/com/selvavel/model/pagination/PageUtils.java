/*
 * Static arithmetic for 1-based paging: the current page from a skip count, the total pages from
 * an element count, and the slice of a list for a request.
 */
package com.selvavel.model.pagination;

import java.util.ArrayList;
import java.util.List;

public final class PageUtils {

    public static final int UNDEFINED_TOTAL = -1;

    private PageUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static int countCurrentPage(int skippedElements, int pageSize) {
        return (pageSize > 0 && skippedElements > 0) ? skippedElements / pageSize + 1 : -1;
    }

    public static Integer countTotalPages(int pageSize, long totalElements) {
        return pageSize > 0 ? (int) Math.ceil(totalElements / (double) pageSize) : 0;
    }

    public static <E> List<E> subList(List<E> list, Pageable request) {
        int startPos = (request.getPageNumber() - 1) * request.getPageSize();
        int endPosition = Math.min(startPos + request.getPageSize(), list.size());
        // A page past the end of the list gives an empty list: 12 items at page 4 and size 5 give
        // start 15 and end 12.
        return endPosition < startPos ? new ArrayList<>() : list.subList(startPos, endPosition);
    }

}
