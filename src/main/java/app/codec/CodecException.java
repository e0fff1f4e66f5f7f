/*
 * A checked exception with a message, declared by the codec converter interfaces.
 */
package app.codec;

/**
 * 编码过程可能抛出的异常
 */
public class CodecException extends Exception {
    public CodecException(String msg) {
        super(msg);
    }
}
