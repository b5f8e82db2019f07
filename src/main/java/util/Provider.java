/*
 * A source of values of type T, read through get.
 */
package util;

public interface Provider<T> {

    T get();
}
