package app.codec;

/**
 * Converter接口，将String类型的DTO转换为另一个String类型
 * @see Converter
 */
public interface StringConverter extends Converter {
    /**
     * 执行 {@code dto} 转换，并返回转换后的结果。
     * @param dto 待转换的对象
     */
    String convertString(String dto) throws CodecException;
}
