/*
 * Exception fixtures for tests, each with a different constructor shape: (message, cause), (cause,
 * message), cause only, message only, the implicit no-argument one, a single int, a single long,
 * and one class visible only inside the package.
 */
package com.atlassian.atlasfit;

public class Exceptions {

    @SuppressWarnings("WeakerAccess")
    public static class TestException extends RuntimeException {
        public TestException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class ConstructorTestErrorMessageException extends RuntimeException {
        public ConstructorTestErrorMessageException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Same parameters as ConstructorTestErrorMessageException but in reversed order, with the
     * cause first.
     */
    @SuppressWarnings("unused")
    public static class ConstructorTestMessageErrorException extends RuntimeException {
        public ConstructorTestMessageErrorException(Throwable cause, String message) {
            super(message, cause);
        }
    }

    public static class ConstructorTestErrorException extends RuntimeException {
        public ConstructorTestErrorException(Throwable cause) {
            super(cause);
        }
    }

    public static class ConstructorTestMessageException extends RuntimeException {
        public ConstructorTestMessageException(String message) {
            super(message);
        }
    }

    @SuppressWarnings("unused")
    public static class ConstructorTestDefaultException extends RuntimeException {
    }

    /**
     * Its only constructor takes an int, which it turns into the message; it accepts neither a
     * message string nor a cause.
     */
    public static class ConstructorMissingException extends RuntimeException {
        @SuppressWarnings("unused")
        public ConstructorMissingException(int no) {
            super(String.valueOf(no));
        }
    }

    public static class NoSuitableConstructorException extends RuntimeException {
        @SuppressWarnings("unused")
        public NoSuitableConstructorException(long number) {
            super(String.valueOf(number));
        }
    }

    /**
     * Package-private, so code outside com.atlassian.atlasfit cannot reach this class or its
     * implicit constructor.
     */
    @SuppressWarnings("WeakerAccess")
    static class InaccessibleClassException extends RuntimeException {
    }
}
