/*
 * Checked exception that carries only a message, with no cause.
 */
package app.codec;

/**
 * 转换过程可能抛出的异常
 */
public class TransformException extends Exception {
    public TransformException(String msg) {
        super(msg);
    }
}
