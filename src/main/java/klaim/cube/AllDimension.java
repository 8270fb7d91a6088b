/*
 * Builds a dimension whose items mirror the leaves of the model's period dimension. Construction
 * claims the next period slot and adds itself to the period's children. The loader copies each
 * period leaf under an "all" root and links the two items, and createItem follows that link from a
 * period item.
 */
package klaim.cube;

import klaim.cube.loaders.DimensionLoader;

/**
 * Измерение "Все", элементы которого повторяют элементы общего элемента периода.
 *
 * @param <ThisItem> подтип для соответствующего варианта
 */
public class AllDimension<ThisItem extends Dimension.DimensionItem> extends Dimension<ThisItem>
{
    int allItemIndex = -1;

    PeriodDimension period;


    /**
     * Needs cm.period already set. Slots go in creation order, so the first such dimension takes
     * the period's current slotCount as its slot.
     */
    AllDimension(CubeModel cm, String caption, Class<ThisItem> type)
    {
        super(cm, cm.nextKey++, caption, type, new AllItemsLoader(),false,false,true,true,false, true );
        this.period = cm.period;
        allItemIndex = period.slotCount++;
        period.children.add(this);
    }

    @Override
    protected void initRoot(CubeModel cm) {
        root = addItem(null, "all", "Все", "Все");
    }

    @Override
    public ThisItem getItemByKey(String key) {
        // The key is lowercased before lookup, so "ABC" and "abc" resolve to the same entry.
        return (ThisItem) itemsById.get(key.toLowerCase());
    }

    @Override
    public ThisItem addItem(ThisItem parent, String id, String parentId, String caption) {
        return super.addItem(parent, id, parentId, caption);
    }


    @Override
    public int getSlot() {
        return allItemIndex;
    }


    @Override
    public ThisItem createItem(Accumulator key) {
        // Returns an item only after the loader has linked the period item found for this key to
        // an item of this dimension.
        return (ThisItem)period.itemFrom(key).getLinkedItem(this);
    }

    public PeriodDimension getGroup()
    {
        return period;
    }

    @Override
    public Dimension getDimension()
    {
        return getGroup();
    }


    static class AllItemsLoader implements DimensionLoader {

        @Override
        public void load(CubeModel cm, Dimension bd) {
            for(Dimension.DimensionItem ii1 : (java.util.List<Dimension.DimensionItem>) cm.period.getLeaves()) {
                ii1.linkDimension(cm, bd.addItem(bd.getRoot(), ii1.id, ii1.caption, ii1.text));
            }
        }
    }

}
