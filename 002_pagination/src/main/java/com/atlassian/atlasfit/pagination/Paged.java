package com.atlassian.atlasfit.pagination;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import rx.Observable;
import rx.Single;
import rx.subjects.BehaviorSubject;

public class Paged
{
    private Paged()
    {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " only contains static utility methods and should not be instantiated.");
    }

    /**
     * Converts a {@link Page} request into an {@link Observable} request.
     * Use this to avoid having to handle paged requests explicitly.
     *
     * {@code firstPageProvider} supplies a {@code Single} of the first page, and
     * {@code otherPagesProvider} accepts the next page key and returns a {@code Single} of that page.
     */
    public static <T, K, P extends Page<T, K>> Observable<T> pagedToObservable(
            Supplier<Single<P>> firstPageProvider,
            Function<K, Single<P>> otherPagesProvider)
    {
        BehaviorSubject<Optional<Supplier<Single<P>>>> pageControl = BehaviorSubject.create(Optional.of(firstPageProvider));

        // concatMap runs one page request at a time, so the next starts only after the current
        // Single completes, keeping pages in order.
        Observable<Page<T, K>> pageObservable = pageControl.asObservable().concatMap(maybePageSupplier -> maybePageSupplier
                .map(pageSupplier -> pageSupplier.get().toObservable().doOnNext(page ->
                {
                    Optional<Supplier<Single<P>>> nextPageSupplier = page.getNextPageKey().map(nextPageKey -> () -> otherPagesProvider.apply(nextPageKey));
                    // Feeding the next supplier back into the subject drives the loop; an empty
                    // key marks the last page.
                    pageControl.onNext(nextPageSupplier);
                }))
                .orElseGet(() -> Observable.<P>empty().doOnCompleted(pageControl::onCompleted)));
        return pageObservable.flatMap(page -> Observable.from(page.getItems()));
    }
}
