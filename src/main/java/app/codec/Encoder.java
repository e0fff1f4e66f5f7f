package app.codec;

/**
 * 转换器接口，将byte[]类型的DTO转换为另一个byte[]类型。
 *
 * @see Converter
 */
public interface Encoder extends Converter {
    /**
     * 执行 {@code dto} 转换，并返回转换后的结果。
     *
     * @param dto 待转换的对象
     */
    byte[] encode(byte[] dto) throws CodecException;
}
