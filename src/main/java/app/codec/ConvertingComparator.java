package app.codec;

import java.util.Comparator;

public class ConvertingComparator implements Comparator {
    private StringConverter converter;

    public ConvertingComparator() {
    }

    public ConvertingComparator(StringConverter converter) {
        this.converter = converter;
    }

    @Override
    public int compare(Object o1, Object o2) {
        int res = 0;

        // Both values go through the converter, when one is set, and must then be Comparable; a CodecException makes
        // them compare equal (0).
        try {
            res = converter == null
                    ? ((Comparable) o1).compareTo(o2)
                    : ((Comparable) converter.convert(o1)).compareTo((Comparable) converter.convert(o2));
        } catch (CodecException ex) {
        }

        return res;
    }
}
