/*
 * Value generators for range-based dimensions, as serializable holders of their parameters.
 * Generator keeps a start and end bound; StringGenerator adds a prefix, a format and a flag on top
 * of such a range.
 */
package klaim.cube.loaders;

import java.io.Serializable;

/**
 * Генераторы значений для измерений, заданных диапазоном.
 */
public class Generators {

    public static class Generator implements Serializable {
        int from;
        int to;

        public Generator(int from, int to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class StringGenerator extends Generator {
        String prefix;
        String format;
        boolean flag;

        public StringGenerator(String prefix, String format, int count, boolean flag) {
            // The range always starts at 0 and ends at count, so a count of 10 gives from = 0 and
            // to = 10.
            super(0, count);
            this.prefix = prefix;
            this.format = format;
            this.flag = flag;
        }
    }
}
