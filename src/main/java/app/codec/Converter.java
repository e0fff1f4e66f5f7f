package app.codec;

/**
 * 通用转换器接口，用于将任意类型的DTO转换为目标类型（可能是相同类型）。
 * 若需要将一个{@link String}转化为另一个类型，请使用 {@link StringConverter}。
 * 若需要将一个byte[]数组转换为另一个类型，请使用{@link Encoder}。
 */
public interface Converter {
    /**
     * 执行 {@code dto} 转换，并返回转换后的对象。
     *
     * @param dto 待转换对象
     */
    Object convert(Object dto) throws CodecException;
}
