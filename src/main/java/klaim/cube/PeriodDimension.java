/*
 * Period dimension whose items form a tree. Any item given a child becomes fixed, an aggregate
 * with no bit of its own, while leaf items get consecutive bit positions. iteratorOf turns a fixed
 * item and an optional query mask into a PeriodIterator over the leaf items whose bits are set,
 * and the aggregators fold a variable over such an iterator. reset drops the cached leaf list, so
 * bit positions are rebuilt on the next call to items.
 */
package klaim.cube;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import klaim.cube.loaders.DimensionLoader;

/*
 * фиксированные элементы не имеют собственного битпозишн
 * и вообще создание фиксированных элементов не должно влиять на индексацию нефиксов
 */


public class PeriodDimension<ThisPeriodItem extends Dimension.BitmaskItem> extends CompositeDimension {
    /**
     * Sum that skips NaN values; it stays NaN when no item gives a number, so an empty period
     * differs from a zero sum.
     */
    public PeriodAggregator<ThisPeriodItem> sumPeriod = new PeriodAggregator<ThisPeriodItem>() {
        @Override
        public double aggregate(CubeCursor fixed, Iterator<ThisPeriodItem> items, Variable parameter) {
            double t = Double.NaN;
            while (items.hasNext()) {
                ThisPeriodItem item = items.next();
                var v = parameter.evaluateAt(fixed, item);
                if (!Double.isNaN(v)) {
                    if (Double.isNaN(t)) {
                        t = 0;
                    }
                    t += v;
                }
            }
            return t;
        }
    };
    public PeriodAggregator<ThisPeriodItem> avgPeriod = new PeriodAggregator<ThisPeriodItem>() {
        @Override
        public double aggregate(CubeCursor fixed, Iterator<ThisPeriodItem> items, Variable parameter) {
            double t = Double.NaN;
            int c = 0;
            while (items.hasNext()) {
                ThisPeriodItem item = items.next();
                var v = parameter.evaluateAt(fixed, item);
                if (!Double.isNaN(v)) {
                    if (Double.isNaN(t)) {
                        t = 0;
                    }
                    t += v;
                    c++;
                }
            }
            // c counts only non-NaN values; with none, t is still NaN and so is the result.
            return t / c;
        }
    };
    public PeriodAggregator<ThisPeriodItem> maxPeriod = new PeriodAggregator<ThisPeriodItem>() {
        @Override
        public double aggregate(CubeCursor fixed, Iterator<ThisPeriodItem> items, Variable parameter) {
            double t = Double.NaN;
            while (items.hasNext()) {
                ThisPeriodItem item = items.next();
                var v = parameter.evaluateAt(fixed, item);
                if (!Double.isNaN(v)) {
                    // NaN values are skipped and the first number seeds the maximum, so the result
                    // is NaN only if no item gives a number.
                    t = Double.isNaN(t) ? v : Math.max(t, v);
                }
            }
            return t;
        }
    };
    public PeriodAggregator<ThisPeriodItem> minPeriod = new PeriodAggregator<ThisPeriodItem>() {
        @Override
        public double aggregate(CubeCursor fixed, Iterator<ThisPeriodItem> items, Variable parameter) {
            double t = Double.NaN;
            while (items.hasNext()) {
                ThisPeriodItem item = items.next();
                var v = parameter.evaluateAt(fixed, item);
                if (!Double.isNaN(v)) {
                    t = Double.isNaN(t) ? v : Math.min(t, v);
                }
            }
            return t;
        }
    };
    public PeriodAggregator<ThisPeriodItem> firstPeriod = new PeriodAggregator<ThisPeriodItem>() {
        @Override
        public double aggregate(CubeCursor fixed, Iterator<ThisPeriodItem> items, Variable parameter) {
            if (items.hasNext()) {
                ThisPeriodItem item = items.next();
                // Only the first item is read, even when its value is NaN; an empty iterator gives
                // 0, not NaN.
                return parameter.evaluateAt(fixed, item);
            }
            return 0;
        }
    };
    public PeriodAggregator<ThisPeriodItem> lastPeriod = new PeriodAggregator<ThisPeriodItem>() {
        @Override
        public double aggregate(CubeCursor fixed, Iterator<ThisPeriodItem> items, Variable parameter) {
            double t = 0;
            while (items.hasNext()) {
                ThisPeriodItem item = items.next();
                // Keeps the value of the last item, NaN included; with no items the result is 0.
                t = parameter.evaluateAt(fixed, item);
            }
            return t;
        }
    };

    private List<ThisPeriodItem> periodItems = null;

    /**
     * Built once: bitPosition is the item's index among non-fixed items in creation order, so
     * items added after this call stay out of the list until reset.
     */
    List<ThisPeriodItem> items() {
        if (periodItems == null) {
            periodItems = new ArrayList<>();
            for (Dimension.BitmaskItem item : (List<Dimension.BitmaskItem>) items) {
                if (!item.fixed) {
                    item.bitPosition = periodItems.size();
                    periodItems.add((ThisPeriodItem) item);
                }
            }
        }
        return periodItems;
    }

    PeriodDimension(CubeModel model, String name, Class<ThisPeriodItem> itemClass, DimensionLoader loader) {
        super(model, 0, name, itemClass , loader, false);
    }

    PeriodDimension(CubeModel model, int index,  String name, Class<ThisPeriodItem> itemClass, DimensionLoader loader) {
        super(model, index, name, itemClass , loader, false);
    }

    //когда можно включать индексацию нефиксированных периодов
    private boolean frozen = false;

    public void freeze() {
        frozen = true;
    }

    public boolean isFrozen() {
        return frozen;
    }

    @Override
    public int getSlot() {
        return 0;
    }

    /**
     * The root is created lazily with no parent, so this call does not mark it fixed; it becomes
     * fixed once a child is added under it.
     */
    public ThisPeriodItem getAllItem() {
        if (root == null) {
            root = createItem(null, "all", "Все", "Все");
        }
        return (ThisPeriodItem) root;
    }

    public ThisPeriodItem createItem(ThisPeriodItem parent, String keyString, String name, String caption) {
        // The check runs before the item is added, so at most 32768 items can exist.
        if (getItems().size() > 32767) {
            throw new RuntimeException("Превышено максимальное количество элементов периодического измерения");
        }
        //расположение битовых кодов должно определяться загрузчиком периодического измерения
        //в каком порядке создаются периоды, в таком они будут обрабатываться обработчиках
        ThisPeriodItem res = (ThisPeriodItem) super.addItem(parent, keyString, name, caption);
        // Giving an item a child marks it fixed, which turns it into an aggregate that iteratorOf
        // accepts.
        if (parent != null) {
            //нужно фиксировать период
            parent.fixed = true;
        }
        return res;
    }

    public ThisPeriodItem itemFrom(Accumulator key) {
        return (ThisPeriodItem) key.getItem();
    }

    @Override
    public void reset(CubeModel model) {
        super.reset(model);
        // Dropping the cached list makes items() reassign bit positions after a reload.
        periodItems=null;
        ((BitmaskItem) root).clearBits();
    }

    public PeriodDimension self() {
        return this;
    }

    public interface PeriodAggregator<ThisPeriodItem extends Dimension.BitmaskItem> extends Serializable {
        double aggregate(CubeCursor point, Iterator<ThisPeriodItem> items, Variable parameter);
    }

    /**
     * Returns null both for a non-fixed item and for a mask with no set bit, so callers must
     * handle both.
     */
    public PeriodIterator<ThisPeriodItem> iteratorOf(ThisPeriodItem item, long[] mask) {
        if (!item.fixed) {
            return null;
        }
        // Without a query mask the item's own bits are used; with one, the mask is merged with the
        // item's bits.
        if (mask == null) {
            mask = item.getBits();
        } else {
            //actually it's better to move iterators to have assigned funnel mask etc .
            //while the inner item mask is not changed locally
            //each slot iterator contains query mask
            mask = item.mergeBits(mask);
        }
        int ones = 0;
        for (int j = 0; j < mask.length; j++) {
            if (mask[j] != 0) {
                ones = 1;
                break;
            }
        }
        if (ones == 0) {
            //no checks for dimension
            return null;
        }
        // The iterator gets its own copy of the mask and runs over the non-fixed items from
        // items().
        return new PeriodIterator<>(items(), mask);
    }

    public class PeriodIterator<TPI extends ThisPeriodItem> implements Serializable, CellCursor {

        PeriodIterator(List<TPI> items, long[] mask) {
            this.items = items;
            this.mask = new long[mask.length];
            System.arraycopy(mask, 0, this.mask, 0, mask.length);
        }

        public List<TPI> getItems() {
            return items;
        }

        List<TPI> items;
        long[] mask;
        int currentIndex = -1;
        int nextIndex = 0;

        @Override
        public boolean hasNext() {
            // Scans forward from the item after the current one for an item whose bit is set in
            // mask; with bits for items 1 and 3 it yields 1, then 3, then false. When the scan
            // runs out, currentIndex goes back to -1, so the next scan starts over.
            nextIndex = currentIndex + 1;
            while (nextIndex < items.size()) {
                if (items.get(nextIndex).testBit(mask)) {
                    return true;
                }
                nextIndex++;
            }
            currentIndex = -1;
            return false;
        }

        public TPI nextItem() {
            // Moves to the index found by the last hasNext; without a hasNext call in between, the
            // same item comes back.
            currentIndex = nextIndex;
            return items.get(currentIndex);
        }

        public void reset() {
            currentIndex = -1;
        }

        @Override
        public void rewind() {
            reset();
        }

        public boolean matches(BitmaskItem item) {
            return item.testBit(mask);
        }

        @Override
        public BitmaskItem current() {
            // Valid only after nextItem; before that, or after hasNext has run out, currentIndex
            // is -1.
            return items.get(currentIndex);
        }

        @Override
        public BitmaskItem next() {
            return nextItem();
        }
    }
    
    @Override
    public CompositeDimension getGroup() {
        return self();
    }

    @Override
    public DimensionItem createItem(Accumulator key) {
        return itemFrom(key);
    }

    @Override
    public DimensionItem getRoot() {
        return getAllItem();
    }

    @Override
    public DimensionItem addItem(DimensionItem parent, String keyString, String name, String caption) {
        // createItem calls super.addItem, so sending addItem through it applies the size limit and
        // the fixed marking without recursion.
        return createItem((ThisPeriodItem)parent, keyString, name, caption);
    }

    @Override
    public Dimension getDimension() {
        return self();
    }
}
