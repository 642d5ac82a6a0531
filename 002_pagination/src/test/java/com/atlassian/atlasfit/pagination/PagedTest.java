/*
 * Checks that the pager emits every page's items in page order, asks the next-page function only
 * for keys a previous page returned, and stops once a page has no next key.
 */
package com.atlassian.atlasfit.pagination;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import rx.Single;

class PagedTest
{
    /**
     * Records each key passed to the next-page function; JUnit creates a fresh instance for each
     * test, so the list starts empty every time.
     */
    private final List<Integer> askedKeys = new ArrayList<>();

    @Test
    void testAllPagesInOrder()
    {
        Paged.pagedToObservable(() -> Single.just(new TestPage(Arrays.asList("a", "b"), 2)), key ->
        {
            askedKeys.add(key);
            // Key 2 leads to a page pointing at 3, and key 3 leads to a last page, so the expected
            // keys are 2 then 3.
            return Single.just(key == 2 ? new TestPage(Arrays.asList("c", "d"), 3) : new TestPage(Collections.singletonList("e"), null));
        }).test().assertResult("a", "b", "c", "d", "e");

        assertEquals(Arrays.asList(2, 3), askedKeys);
    }

    @Test
    void testSinglePageNeverAsksForNext()
    {
        Paged.pagedToObservable(() -> Single.just(new TestPage(Arrays.asList("a", "b"), null)), key ->
        {
            askedKeys.add(key);
            return Single.just(new TestPage(Collections.singletonList("c"), null));
        }).test().assertResult("a", "b");

        assertEquals(Collections.emptyList(), askedKeys);
    }

    private static class TestPage implements Page<String, Integer>
    {
        private final List<String> items;
        private final Integer nextPageKey;

        TestPage(List<String> items, Integer nextPageKey)
        {
            this.items = items;
            this.nextPageKey = nextPageKey;
        }

        @Override
        public List<String> getItems()
        {
            return items;
        }

        @Override
        public Optional<Integer> getNextPageKey()
        {
            // A null key becomes an empty Optional, which is how a page marks itself as the last.
            return Optional.ofNullable(nextPageKey);
        }
    }
}
