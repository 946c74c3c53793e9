/*
 * A function that maps a value of the given type to an int.
 */
package cz.zenrarex.justtalk.Utils;

public interface IntegerFunction<Type> {
    int accept(Type type);
}
