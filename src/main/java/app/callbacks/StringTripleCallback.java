/*
 * A callback that receives three strings in a single call.
 */
package app.callbacks;

public interface StringTripleCallback {
    void accept(String arg1, String arg2, String arg3);
}
