/*
 * Loads a dimension by asking a RowSource for items until it returns null. CounterRowSource adds
 * one item under the root for each integer in the half-open range start to end, using the number's
 * text. DateRowSource builds on it to produce consecutive calendar days as formatted text. It
 * places them either under the root or as root items paired with their 1-based position. Each
 * source keeps its position in fields, so once current reaches end it only returns null, and a
 * second load adds nothing.
 */
package klaim.cube.loaders;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import klaim.cube.CubeModel;
import klaim.cube.Dimension;

public class IteratingDimensionLoader implements DimensionLoader {

    RowSource source;

    public IteratingDimensionLoader(RowSource source) {
        this.source = source;
    }

    @Override
    public void load(CubeModel cube, Dimension dimension) {
        Dimension.DimensionItem item;
        while ((item = source.next(cube, dimension)) != null);
    }

    public static interface RowSource {

        Dimension.DimensionItem next(CubeModel cube, Dimension dimension);

    }

    public static class CounterRowSource implements RowSource {

        //конечный индекс не включается в диапазон
        int start;
        int end;
        //текущий индекс
        int current;
        String dateText;
        LocalDate date;
        DateTimeFormatter formatter;
        boolean keyed;

        public CounterRowSource(int start, int end) {
            this.start = start;
            this.end = end;
            this.current = start;
        }

        @Override
        public Dimension.DimensionItem next(CubeModel cube, Dimension dimension) {
            Dimension.DimensionItem item = null;
            if (current < end) {
                item = dimension.addItemUnderRoot(current + "");
                //переходим к следущему шагу
                current++;
            }
            return item;
        }
    }

    public static class DateRowSource extends CounterRowSource {

        public DateRowSource(String format, String start, int length, boolean... keyOrDescr) {
            // A range of 1 to length+1 yields exactly length items; with length 3, the positions
            // are 1, 2 and 3.
            super(1, length + 1);
            this.dateText = start;
            if (format != null) {
                formatter = DateTimeFormatter.ofPattern(format);
                date = LocalDate.parse(start, formatter);
            }
            this.keyed = keyOrDescr.length > 0 ? keyOrDescr[0] : false; //false - простой формат без ключа
        }

        @Override
        public Dimension.DimensionItem next(CubeModel cube, Dimension dimension) {
            Dimension.DimensionItem item = null;
            if (current < end) {
                if (formatter == null) {
                    //когда форматтер не был указан в конструкторе, его берём из измерения
                    formatter = dimension.getDateFormatter();
                    date = LocalDate.parse(dateText, formatter);
                }
                //переводим дату в формат значения измерения
                String key = date.format(formatter);
                // In keyed mode, the position text, such as "1", is passed along with the
                // formatted date; otherwise only the date text is passed.
                if (keyed) {
                    item = dimension.addRootItem(current + "", key);
                } else {
                    item = dimension.addItemUnderRoot(key);
                }
                //переходим к следущему шагу
                date = date.plusDays(1);
                current++;
            }
            return item;
        }

    }

}
