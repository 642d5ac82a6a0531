/*
 * Finds annotations for a Retrofit method by walking from the given annotations through their
 * meta-annotations, so a mapping can sit on the method itself or on a custom annotation that
 * carries it. collectRepeatableAnnotation joins the instances found bare with those held in the
 * repeatable type's container annotation, while findSingleAnnotation allows at most one match.
 * Both use the same recursive walk, which shares a visited set so that self-annotated
 * meta-annotations end the recursion. The container's members are read back by reflection through
 * its value method.
 */
package com.atlassian.atlasfit;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Set of static utility methods related to the processing of annotations on Retrofit Java methods and interfaces.
 */
class RetrofitAnnotationUtils {
    /**
     * Throwing here, rather than only keeping the constructor private, also stops instances being
     * created through reflection.
     */
    private RetrofitAnnotationUtils() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " only contains static utility methods and should not be instantiated.");
    }

    static <T extends Annotation> List<T> collectRepeatableAnnotation(Annotation[] annotations, Class<T> repeatableAnnotationClass) {
        Repeatable repeatable = Arrays.stream(repeatableAnnotationClass.getAnnotations())
                .filter(a -> Repeatable.class.isAssignableFrom(a.annotationType()))
                .map(Repeatable.class::cast)
                .findAny()
                .orElse(null);

        if (repeatable != null) {
            Class<? extends Annotation> containerAnnotationClass = (Class<? extends Annotation>) repeatable.value();
            List<T> allBareRepeatableAnnotations = collectAnnotationRecursively(annotations, repeatableAnnotationClass);

            List<? extends Annotation> allContainerAnnotations = collectAnnotationRecursively(annotations, containerAnnotationClass);
            List<T> allContainedRepeatableAnnotations = allContainerAnnotations.stream()
                    .flatMap(containerAnnotation ->
                            Arrays.stream(RetrofitAnnotationUtils.<T>getRepeatableAnnotationsFromContainer(containerAnnotation, containerAnnotationClass)))
                    .collect(Collectors.toList());

            return Stream.concat(allBareRepeatableAnnotations.stream(), allContainedRepeatableAnnotations.stream())
                    .collect(Collectors.toList());
        }
        throw new IllegalArgumentException(String.format("The annotation '%s' has to be @Repeatable", repeatableAnnotationClass));
    }

    /**
     * Returns empty when nothing matches anywhere in the hierarchy. Throws IllegalStateException
     * when two or more are found, even when they are equal copies reached through different
     * meta-annotations, because matches are never added to the visited set.
     */
    static <T extends Annotation> Optional<T> findSingleAnnotation(Annotation[] annotations, Class<T> annotationClass) {
        List<T> found = collectAnnotationRecursively(annotations, annotationClass);
        if (found.size() > 1) {
            throw new IllegalStateException(String.format("Duplicate annotation '%s' in the hierarchy", annotationClass));
        }

        return found.stream().findAny();
    }

    private static <T> List<T> collectAnnotationRecursively(Annotation[] annotations, Class<T> annotationToFind) {
        return collectAnnotationRecursively(annotations, annotationToFind, new HashSet<>());
    }

    private static <T> List<T> collectAnnotationRecursively(Annotation[] annotations, Class<T> annotationToFind, Set<Annotation> visited) {
        List<T> found = new ArrayList<>(annotations.length);

        for (Annotation annotation : annotations) {
            if (!visited.contains(annotation)) {
                Class<? extends Annotation> annotationType = annotation.annotationType();
                // For annotation types this holds only when the annotation's type is
                // annotationToFind itself.
                if (annotationType.isAssignableFrom(annotationToFind)) {
                    found.add(annotationToFind.cast(annotation));
                } else {
                    visited.add(annotation);

                    found.addAll(collectAnnotationRecursively(annotationType.getAnnotations(), annotationToFind, visited));
                }
            }
        }

        return found;
    }

    private static <T extends Annotation> T[] getRepeatableAnnotationsFromContainer(Annotation container, Class<? extends Annotation> containerAnnotationClass) {
        try {
            Method valueMethod = containerAnnotationClass.getMethod("value");
            // The unchecked cast holds because @Repeatable requires the container's value() to
            // return an array of the repeatable type.
            return (T[]) valueMethod.invoke(container);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Method 'value()' should exist on the container annotation type " + containerAnnotationClass);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Failed to get repeatable annotations from the container annotation", e);
        }
    }
}
