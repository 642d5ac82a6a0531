/*
 * Tests how RetrofitAnnotationUtils walks an annotation array together with the annotations placed
 * on those annotations. collectRepeatableAnnotation must return every RepeatableAnnotation at any
 * depth, whether written alone or inside a ContainerAnnotation. findSingleAnnotation must return
 * an annotation found once and return empty when it is absent. It must throw IllegalStateException
 * when the annotation turns up more than once in the hierarchy.
 */
package com.atlassian.atlasfit;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static java.lang.annotation.RetentionPolicy.RUNTIME;
import static java.util.stream.Collectors.toList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RetrofitAnnotationUtilsTest {

    @Test
    void testRepeatableAnnotationsCollectedFromAnnotationHierarchy() {
        // TestClass carries 7 and the container's 8 and 9 directly. @Annotation adds 4, 5 and 6,
        // and @SuperAnnotation on @Annotation adds 1, 2 and 3. The order across levels is not
        // asserted.
        List<RepeatableAnnotation> annotations = RetrofitAnnotationUtils.collectRepeatableAnnotation(TestClass.class.getAnnotations(), RepeatableAnnotation.class);

        assertThat(counters(annotations), containsInAnyOrder(1, 2, 3, 4, 5, 6, 7, 8, 9));
    }

    @Test
    void testRepeatedAnnotationsNotDeduplicated() {
        List<RepeatableAnnotation> annotations = RetrofitAnnotationUtils.collectRepeatableAnnotation(AnotherTestClass.class.getAnnotations(), RepeatableAnnotation.class);

        // contains requires exactly three elements, so identical counters must all be kept rather
        // than merged.
        assertThat(counters(annotations), contains(0, 0, 0));
    }

    @Test
    void testSingleAnnotationFoundInAnnotationHierarchy() {
        Optional<SingleAnnotation> maybeAnnotation = RetrofitAnnotationUtils.findSingleAnnotation(AnotherTestClass.class.getAnnotations(), SingleAnnotation.class);

        assertThat(maybeAnnotation.isPresent(), is(true));
    }

    @Test
    void testSingleAnnotationNotPresentAnnotationHierarchy() {
        Optional<SingleAnnotation> maybeAnnotation = RetrofitAnnotationUtils.findSingleAnnotation(SimpleClass.class.getAnnotations(), SingleAnnotation.class);

        // SimpleClass has no annotations, so the array passed in is empty.
        assertThat(maybeAnnotation.isPresent(), is(false));
    }

    @Test
    void testErrorIfMultipleSingleAnnotationsInAnnotationHierarchy() {
        // TestClass reaches SingleAnnotation twice, once through @Annotation and once through
        // @SuperAnnotation, which gives two matches.
        assertThrows(IllegalStateException.class, () -> RetrofitAnnotationUtils.findSingleAnnotation(TestClass.class.getAnnotations(), SingleAnnotation.class));
    }

    private List<Integer> counters(List<RepeatableAnnotation> annotations) {
        return annotations.stream().map(RepeatableAnnotation::counter).collect(toList());
    }

    @RepeatableAnnotation(counter = 7)
    @ContainerAnnotation({@RepeatableAnnotation(counter = 8), @RepeatableAnnotation(counter = 9)})
    @Annotation
    private static class TestClass {
    }

    @RepeatableAnnotation(counter = 0)
    @ContainerAnnotation({@RepeatableAnnotation(counter = 0), @RepeatableAnnotation(counter = 0)})
    @SingleAnnotation
    private static class AnotherTestClass {
    }

    private static class SimpleClass {
    }

    private static class ConstructorTestClass {
        public ConstructorTestClass(SocketTimeoutException soe, String message, boolean flag) {

        }
    }

    @RepeatableAnnotation(counter = 4)
    @ContainerAnnotation({@RepeatableAnnotation(counter = 5), @RepeatableAnnotation(counter = 6)})
    @SingleAnnotation
    @SuperAnnotation
    @Retention(RUNTIME)
    private @interface Annotation {
    }

    @RepeatableAnnotation(counter = 1)
    @ContainerAnnotation({@RepeatableAnnotation(counter = 2), @RepeatableAnnotation(counter = 3)})
    @SingleAnnotation
    @Retention(RUNTIME)
    private @interface SuperAnnotation {
    }

    @Retention(RUNTIME)
    private @interface SingleAnnotation {
    }

    /**
     * Naming ContainerAnnotation as the container lets the compiler wrap repeated uses. The
     * fixtures also write the container explicitly, so both forms are exercised.
     */
    @Repeatable(ContainerAnnotation.class)
    @Retention(RUNTIME)
    private @interface RepeatableAnnotation {
        int counter();
    }

    @Retention(RUNTIME)
    private @interface ContainerAnnotation {
        RepeatableAnnotation[] value();
    }
}
