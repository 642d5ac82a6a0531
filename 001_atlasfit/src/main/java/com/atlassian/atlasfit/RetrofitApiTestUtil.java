/*
 * Static assertion helpers for tests of Retrofit API interfaces. Each walks only the methods
 * declared directly on the given class, not inherited ones, and asks
 * RetrofitAnnotationUtils.findSingleAnnotation for one annotation per method. A miss fails through
 * Hamcrest with a message naming the method, and a class with no declared methods passes every
 * check.
 */
package com.atlassian.atlasfit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Optional;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;

public class RetrofitApiTestUtil {

    /**
     * Throwing here, rather than only hiding the constructor, also stops instantiation through
     * reflection.
     */
    private RetrofitApiTestUtil() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " only contains static utility methods and should not be instantiated.");
    }

    public static <T extends Annotation> void assertMethodsOfRetrofitApiClassAreAnnotatedWith(Class<?> retrofitApiClass,
                                                                                              Class<T> annotationClass) {
        for (Method method : retrofitApiClass.getDeclaredMethods()) {
            // Per its tests, findSingleAnnotation also searches meta-annotations and throws
            // IllegalStateException when the annotation occurs more than once, so a duplicate
            // surfaces as that exception rather than as this assertion message.
            Optional<T> annotation = RetrofitAnnotationUtils.findSingleAnnotation(method.getDeclaredAnnotations(), annotationClass);
            assertThat(String.format("Method '%s' should be annotated with %s", method, annotationClass.getName()), annotation.isPresent());
        }
    }

    public static void assertMethodsOfRetrofitApiClassAreAnnotatedWithServiceName(Class<?> retrofitApiClass) {
        for (Method method : retrofitApiClass.getDeclaredMethods()) {
            Optional<ServiceName> serviceName = RetrofitAnnotationUtils.findSingleAnnotation(method.getDeclaredAnnotations(), ServiceName.class);
            assertThat(String.format("Method '%s' should be annotated with %s", method, ServiceName.class.getName()), serviceName.isPresent());
        }
    }

    public static void assertMethodsOfRetrofitApiClassAreAnnotatedWithDefaultMapping(Class<?> retrofitApiClass,
                                                                                     Class<?> expectedMappingClass) {
        for (Method method : retrofitApiClass.getDeclaredMethods()) {
            Optional<HttpDefaultMapping> defaultMapping = RetrofitAnnotationUtils.findSingleAnnotation(method.getDeclaredAnnotations(), HttpDefaultMapping.class);
            assertThat(String.format("Method '%s' should be annotated with %s", method, HttpDefaultMapping.class.getName()), defaultMapping.isPresent());
            // get() is reached only after the presence check above passed, because a failed
            // assertThat throws first. The mapped class must equal the expected one exactly, so a
            // subclass fails.
            assertThat(String.format("Default error mapping for method '%s' should be %s", method, expectedMappingClass),
                    defaultMapping.get().mapToException(), equalTo(expectedMappingClass));
        }
    }
}
