/*
 * Throws IllegalArgumentException or IllegalStateException with the given message when a required
 * condition is false.
 */
package app.util;

public class Preconditions {

    public static void checkArgument(boolean requirement, String message) {

        if (!requirement) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkState(boolean requirement, String message) {

        if (!requirement) {
            throw new IllegalStateException(message);
        }
    }
}
