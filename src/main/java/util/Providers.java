package util;

public final class Providers {

    private Providers() {
    }

    /** A provider that calls {@code provider} once, on the first {@code get}, and hands back that value after. */
    public static <T> Provider<T> memoize(Provider<T> provider) {
        return new Provider<T>() {
            private boolean done;
            private T value;

            @Override
            public synchronized T get() {
                if (!done) {
                    value = provider.get();
                    done = true;
                }
                return value;
            }
        };
    }
}
