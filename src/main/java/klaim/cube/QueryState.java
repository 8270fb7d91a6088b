/*
 * Holds the per-stream state for one query while streams are merged. Each instance has its own
 * slots, its own copies of the query's accumulators, its own period cursors and its own observer.
 * The constructor may also record the period bits and item list on the shared query.
 */
package klaim.cube;

//объект состояния, используемый при слиянии потоков
class QueryState {
    Object[] slots;
    CubeMeasure.CellCounter[] accumulators;
    CellCursor cursor = null;
    ItemRefIterator periodState = null;
    CaptionMapping observer = null;

    QueryState(CubeModel model, CubeQuery query, int index) {
        this.index = index;
        slots = new Object[query.slotCount];
        // Only the listed indexes get copies, so each state counts independently. Other entries
        // stay null.
        accumulators = new CubeMeasure.CellCounter[Math.max(model.measureCount, query.accumulatorIndexes.length)];
        for (int k : query.accumulatorIndexes) {
            accumulators[k] = query.accumulators[k].copy();
        }
        //TODO может быть вложенные периоды
        if (model.period.isFrozen()) {
            //еще не проставили
            query.allPeriodBits = model.period.getAllItem().getBits();
            query.periodItemList = model.period.items();
        }
        // This is also true when an earlier state already filled the query fields, so later states
        // still get period cursors.
        if (query.allPeriodBits != null) {
            periodState = new ItemRefIterator(query.periodItemList);
            cursor= new ListCursor(query.periodItemList);
        }
        if (query.observerFactory != null) {
            observer = query.observerFactory.create();
        }
    }

    int index;


    /**
     * Hands the cursor, tagged with this state's index, to the observer. Returns false when there
     * is no observer.
     */
    boolean dispatch(CubeCursor.ItemCursor k) {
        if (observer != null) {
            observer.accumulate(k,index);
            return true;
        }
        return false;
    }
}
