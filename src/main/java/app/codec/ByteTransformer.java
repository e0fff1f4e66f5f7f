package app.codec;

/**
 * 转换器接口，将byte[]类型的DTO转换为另一个byte[]类型。
 *
 * @see Transformer
 */
public interface ByteTransformer extends Transformer {
    /**
     * 执行 {@code dto} 转换，并返回转换后的结果。
     *
     * @param dto 待转换的对象
     */
    byte[] transformBytes(byte[] dto) throws TransformException;
}
