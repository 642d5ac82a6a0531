package com.atlassian.atlasfit.pagination;

import java.util.List;
import java.util.Optional;

/**
 * Represents a single page of items within the Pagination module.
 */
public interface Page<T, K>
{
    /**
     * The items within this page.
     */
    List<T> getItems();

    /**
     * Returns a key that can be used to access the next page,
     * or {@code Optional.empty()} if there are no more pages.
     */
    Optional<K> getNextPageKey();
}
