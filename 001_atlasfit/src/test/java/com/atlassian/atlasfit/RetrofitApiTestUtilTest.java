/*
 * Checks the Retrofit API annotation assertions against two small interfaces. Each helper is
 * expected to pass when every method carries the annotation, either directly or through an
 * annotation placed on the method. Each is expected to throw AssertionError when one method lacks
 * it or maps to another exception class.
 */
package com.atlassian.atlasfit;

import static com.atlassian.atlasfit.RetrofitApiTestUtil.assertMethodsOfRetrofitApiClassAreAnnotatedWith;
import static com.atlassian.atlasfit.RetrofitApiTestUtil.assertMethodsOfRetrofitApiClassAreAnnotatedWithDefaultMapping;
import static com.atlassian.atlasfit.RetrofitApiTestUtil.assertMethodsOfRetrofitApiClassAreAnnotatedWithServiceName;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.junit.jupiter.api.Test;

import com.atlassian.atlasfit.Exceptions.TestException;

import rx.Completable;

class RetrofitApiTestUtilTest {

    @Test
    void testAnnotatedApiPasses() {
        assertMethodsOfRetrofitApiClassAreAnnotatedWith(AnnotatedApi.class, HttpDefaultMapping.class);
        assertMethodsOfRetrofitApiClassAreAnnotatedWithServiceName(AnnotatedApi.class);
        assertMethodsOfRetrofitApiClassAreAnnotatedWithDefaultMapping(AnnotatedApi.class, TestException.class);
    }

    @Test
    void testMissingOrWrongAnnotationFails() {
        assertThrows(AssertionError.class, () -> assertMethodsOfRetrofitApiClassAreAnnotatedWith(PartlyAnnotatedApi.class, HttpDefaultMapping.class));
        // The method bare has no annotation at all, so one unannotated method is enough for the
        // check to fail.
        assertThrows(AssertionError.class, () -> assertMethodsOfRetrofitApiClassAreAnnotatedWithServiceName(PartlyAnnotatedApi.class));
        // This fails even though every method is annotated, so the mapping's exception class must
        // be the one asked for, and TestException does not satisfy RuntimeException.
        assertThrows(AssertionError.class, () -> assertMethodsOfRetrofitApiClassAreAnnotatedWithDefaultMapping(AnnotatedApi.class, RuntimeException.class));
    }

    /**
     * Bundles the service name and default mapping so a method can carry both through one
     * annotation, and RUNTIME retention keeps it visible to reflection.
     */
    @ServiceName("test")
    @HttpDefaultMapping(mapToException = TestException.class)
    @Retention(RetentionPolicy.RUNTIME)
    private @interface TestServiceErrors {
    }

    interface AnnotatedApi {
        @ServiceName("test")
        @HttpDefaultMapping(mapToException = TestException.class)
        Completable direct();

        @TestServiceErrors
        Completable composite();
    }

    interface PartlyAnnotatedApi {
        @TestServiceErrors
        Completable annotated();

        Completable bare();
    }
}
