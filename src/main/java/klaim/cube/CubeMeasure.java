/*
 * Counts the distinct cells of one dimension level that fall into each cell of a cube query, and
 * serves as a parameter inside cube expressions. Each measure registers in the model's measure
 * list, and its position there selects its counter in the query's counter array when a value is
 * read. A counter picks one of three storage modes when it is built: per-query-cell bitsets of
 * marked level cells held in buckets, counts per query cell and period item, or plain counts per
 * query cell. During a scan, countCell or increment marks cells and mergeFrom combines counters
 * from parallel work. initialize can then turn the bitsets into counts, and evaluate answers each
 * query cell from whichever form is present.
 */
package klaim.cube;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import klaim.cube.CubeCursor.FactCursor;
import klaim.cube.CubeCursor.ItemCursor;
import klaim.cube.Dimension.BitmaskItem;
import klaim.cube.Dimension.DimensionItem;
import klaim.cube.Dimension.KeyPeriodItem;
import klaim.cube.PeriodDimension.PeriodIterator;

public class CubeMeasure extends Parameter {

    /**
     * Position of this measure in the model's measure list, taken before the add so it equals the
     * new entry's index; get() uses it to pick this measure's counter from the query.
     */
    int registryIndex = -1;

    /**
     * Registers the measure with a level index that is already known, so createCounter has no
     * level name to resolve.
     */
    public CubeMeasure(CubeModel model, String caption, Dimension item, int level) {
        super(model, caption);
        registryIndex = model.measures.size();
        model.measures.add(this);
        dimension = item;
        dimensionId = dimension.dimId;
        this.level = level;
    }

    /**
     * Stores the level by name with level -1, so createCounter resolves the name into an index the
     * first time a counter is built.
     */
    public CubeMeasure(CubeModel model, String caption, Dimension item, String levelName) {
        super(model, caption);
        registryIndex = model.measures.size();
        dimension = item;
        dimensionId = dimension.dimId;
        this.levelName = levelName;
        this.level = -1;
        model.measures.add(this);
    }

    /**
     * Looks the dimension up by caption first and then by name, and throws when neither lookup
     * finds it; the level is resolved later from levelName.
     */
    public CubeMeasure(CubeModel model, String caption, String dimensionName, String levelName) {
        super(model, caption);
        registryIndex = model.measures.size();
        dimension = model.findItemByCaption(dimensionName);
        if (dimension == null) {
            dimension = model.findItemByName(dimensionName);
            if (dimension == null) {
                throw new RuntimeException("Не найдено измерение " + dimensionName);
            }
        }
        dimensionId = dimension.dimId;
        this.levelName = levelName;
        this.level = -1;
        model.measures.add(this);
    }

    /**
     * Builds a measure for a known dimension, level and registry index without adding it to any
     * model's measure list and without a caption.
     */
    public CubeMeasure(Dimension item, int level, int registryIndex) {
        this.registryIndex = registryIndex;
        dimension = item;
        dimensionId = dimension.dimId;
        this.level = level;
    }

    /**
     * Not serialized; resolveDimension restores it from dimensionId, and CellCounter.prepare calls
     * that before the counter reads the dimension.
     */
    transient Dimension dimension;
    long dimensionId;
    public void resolveDimension(CubeModel model) {
        dimension = model.getItemById(dimensionId);
    }

    /**
     * Set by createCounter when the dimension is a multi-valued parameter dimension; it makes
     * countCell keep one bitset per bucket and makes evaluate check each marked cell against the
     * cursor's periods.
     */
    boolean filtered = false;
    int level;
    String levelName; // Level name, resolved into the level index while the level is negative

    /**
     * Per-query counter for one measure; its mode and bucket layout are fixed in the constructor
     * from the query terms, and copies share the same storage so that parallel scans write into
     * one result.
     */
    static public class CellCounter implements Serializable {
        CubeMeasure owner;
        transient ItemCursor context;
        transient DimensionItem root;
        /**
         * Receives every query term that takes part in the layout; index terms are added to it a
         * second time.
         */
        List<ItemPointer> terms = new ArrayList<>();
        Object[][] buckets; // key -> long[][] or long[itemIndex][][]
        byte mode = 0; // Mode of the simple counter:
                                // 0 - sparse bucket bitsets
                                // 1 - counts per cursor item
                                // 2 - simple counts
        int[] simpleCounts;
        /**
         * Mode 1 storage: one row per query cell, allocated on first use, holding a count per
         * period item indexed by bitPosition.
         */
        int[][] explodedCounts;
        /**
         * Counts cells per combination of groups from several partitions, stored as a mixed-radix
         * array; for partitions of sizes 2 and 3 the radixes are {1, 2}, there are 6 counters, and
         * a cell in group 1 of the first and group 2 of the second lands at 1*1 + 2*2 = 5.
         */
        public static class PartitionCounts {
            int cellOffsets[];
            int radixes[];
            int counts[];
            PartitionCounts(CubeModel model, List<BitmaskItem>[] partitions) {
                // One offset per period item; recordCell reads it by the item's bitPosition, so
                // bitPosition must equal the item's position in model.period.items().
                cellOffsets = new int[model.period.items().size()];
                // Each partition's radix is the product of the sizes of the partitions before it,
                // and the final product is the number of counters.
                int rdx = 1;
                radixes = new int[partitions.length];
                for (int r = 0; r < partitions.length; r++) {
                    radixes[r] = rdx;
                    rdx *= partitions[r].size();
                }
                counts = new int[rdx];
                for (int i=0;i<model.period.items().size();i++) {
                    // A value of -1 marks a period item that belongs to no group and is never
                    // counted.
                    cellOffsets[i] = -1;
                    BitmaskItem cellItem = (BitmaskItem) model.period.items().get(i);
                    for (int j = 0; j < partitions.length; j++) {
                        int rdx1 = radixes[j];
                        for (int k = 0; k < partitions[j].size(); k++) {
                            BitmaskItem group = partitions[j].get(k);
                            if (group.testBit(cellItem.getBits()) ) {
                                // The max turns the -1 marker into 0 before the first matching
                                // group adds its term; a second matching group in the same
                                // partition adds its own term on top.
                                cellOffsets[i] = Math.max(cellOffsets[i], 0) + k*rdx1;
                            }
                        }
                    }
                }
            }

            /**
             * Counts one cell in the combination its period item belongs to; items outside every
             * group are ignored.
             */
            void recordCell(BitmaskItem period) {
                if (cellOffsets[period.bitPosition] >= 0) {
                    counts[cellOffsets[period.bitPosition]]++;
                }
            }

            /**
             * Rebuilds the counter offset from one group index per partition with the same radixes
             * used in the constructor.
             */
            int countFor(int[] indexComponents) {
                int off = 0;
                for (int i = 0; i < indexComponents.length; i++) {
                    off += radixes[i] * indexComponents[i];
                }
                return counts[off];
            }
        }
        /**
         * Per-query-slot partition counts, filled by initialize when any split has more than one
         * group.
         */
        PartitionCounts[] sliceCounts;

        /**
         * Bucket index strategy: 0 maps a query cell straight to a bucket, 1 decodes the query
         * index with strides, 2 accumulates bucket offsets from the cursor's index terms, and 3
         * puts every query cell into bucket 0.
         */
        byte strategy;
        /**
         * For each index term, {query stride, next query stride, bucket stride, next bucket
         * stride}; dividing the last entry by the third gives the term's item count.
         */
        int[][] strides;
        int termCount = 0;
        List<ItemPointer> filterTerms = new ArrayList<>();
        List<ItemPointer> indexTerms = new ArrayList<>();

        private CellCounter() {

        }

        /**
         * Walks the query terms, multiplying the query stride by each term's size and the bucket
         * stride only by index terms, so filter terms on the measure's own dimension don't
         * multiply the bucket count.
         */
        CellCounter(Cube cube, CubeMeasure measure, CubeQuery query) {
            owner = measure;
            int stride = 1;
            int dim = 1;
            strategy = 3;
            int filterTermCount = 0;
            // Without a query the counter stays in mode 0 with strategy 3 and no buckets.
            if (query == null) return;
            List<ItemPointer> termsList = query.terms(cube);
            strides = new int[termsList.size()][];
            for (ItemPointer t : termsList) {
                // Terms whose slot equals their depth are left out of the layout entirely.
                if (t.slot == t.depth) continue;
                t.setStride(dim);
                int nstride = stride * t.getValue();
                Dimension item = t.item.getDimension();
                if (item instanceof ItemDimension idim) item = idim.getDimension();
                // Counts terms on the measure dimension's dependencies at or below their
                // dimension's maxParentLevel; when each dependency has such a term, mode 1 or 2 is
                // chosen below.
                if (measure.dimension.dependencies.contains(item) && t.depth >= t.item.getDimension().maxParentLevel) {
                    filterTermCount++;
                }
                terms.add(t);

                // Terms on the measure's composite dimension or its children only filter cells;
                // all other terms become index terms that split the buckets.
                if (measure.dimension instanceof CompositeDimension cd && (cd.children.contains(item) || cd == item)) {
                    filterTerms.add(t);
                } else {
                    // Example: index term A of size 3, filter term B of size 4, index term C of
                    // size 2 give strides {1,3,1,3} for A and {12,24,3,6} for C, a query stride of
                    // 24 and 6 buckets.
                    strides[termCount] = new int[4];
                    strides[termCount][0] = stride;
                    strides[termCount][1] = nstride;
                    strides[termCount][2] = dim;
                    dim *= t.getValue();
                    strides[termCount][3] = dim;
                    termCount++;
                    indexTerms.add(t);
                    terms.add(t);
                }
                stride = nstride;
            }

            // Equal strides mean every term is an index term and query cells map one-to-one to
            // buckets; otherwise no index terms means one bucket, and explode filters force
            // strategy 2 instead of 1.
            if (stride == dim) {
                strategy = 0;
            } else {
                if (termCount == 0)
                    strategy = 3;
                else
                if (query.explodeFilters == null || query.explodeFilters.isEmpty())
                    strategy = 1;
                else strategy = 2;
            }
        // With a null selector, mode 1 keeps counts per period item; with a selector, mode 2 keeps
        // one count per query cell; neither mode allocates buckets.
        if (!measure.dimension.dependencies.isEmpty() && filterTermCount == measure.dimension.dependencies.size()) {
                if (query.selector == null) {
                    mode = 1;
                    explodedCounts = new int[query.cellCount][];
                } else {
                    mode = 2;
                    simpleCounts = new int[query.cellCount];
                }
            }
            else {
                // Each bucket is a one-element holder so its slot can be filled lazily and the
                // holder itself can serve as the lock.
                buckets = new Object[dim][];
                for (int i=0;i<dim;i++) {
                    buckets[i] = new Object[1];
                }
            }
        }

        /**
         * Copies the term pointers so each copy can relink them on its own, but shares the
         * buckets, strides and count arrays, so every copy writes into the same storage.
         */
        CellCounter copy() {
            CellCounter result = new CellCounter();
            result.owner = owner;
            for (ItemPointer term : terms) {
                result.terms.add(term.copy());
            }
            for (ItemPointer term : filterTerms) {
                result.filterTerms.add(term.copy());
            }
            for (ItemPointer term : indexTerms) {
                result.indexTerms.add(term.copy());
            }
            result.root = root;
            result.buckets = buckets;
            result.strategy = strategy;
            result.strides = strides;
            result.termCount = termCount;
            result.mode = mode;
            result.simpleCounts = simpleCounts;
            result.explodedCounts = explodedCounts;
            return result;
        }

        /**
         * Restores the transient dimension and root and relinks all terms to the given cube; it
         * must run before counting.
         */
        public void prepare(Cube cube) {
            owner.resolveDimension(cube.model);
            root = owner.dimension.getRoot();
            for (ItemPointer term : terms) {
                term.relink(cube);
            }
            for (ItemPointer term : filterTerms) {
                term.relink(cube);
            }
        }

        // The cell bitset of the measure level is split into blocks of up to BUCKET_COUNT longs
        public static int BUCKET_COUNT = 8;
        /**
         * Number of bitset blocks per bucket, computed lazily; zero means not yet computed.
         */
        int blockCount;
        int bucketLength;
        /**
         * Example: 1000 level cells need 1000/64 + 1 = 16 longs, which gives 16/8 + 1 = 3 blocks
         * of 8 longs; 100 cells give one block of 2 longs.
         */
        private void ensureAllocated() {
            if (blockCount <= 0) {
                int cellCount = root.countAtLevel(owner.level);
                int bitLength = cellCount / 64 + 1;
                blockCount = bitLength / BUCKET_COUNT + 1;
                bucketLength = Math.min(bitLength, BUCKET_COUNT);
            }
        }
        
        public long[][] allocate() {ensureAllocated(); return new long[blockCount][];}

        /**
         * Maps an item to its cell number through its 1-based coefficient under the root, at the
         * measure level or at the item's own level when the level is negative; the same index is
         * used by CellIterator as the item's position in the level list.
         */
        boolean markCell(long[][] bits, DimensionItem item, DimensionItem root, boolean set, AtomicLong mem) {
            int cellNo;
            if (owner.level >= 0) {
                cellNo = item.getCoefficient(root.level, owner.level) - 1;
            } else {
                cellNo = item.getCoefficient(root.level, item.level) - 1;
            }
            // Example: cell 700 sits in long 10, which is block 1, slot 2, bit 60.
            int slot = cellNo / 64;
            int bucket = slot / BUCKET_COUNT;
            slot %= BUCKET_COUNT;
            long mask = 1l << (cellNo % 64);
            // Test mode never allocates and reports false when the block is missing.
            if (!set) {
                if (bits[bucket] == null) return false;
                return (bits[bucket][slot] & mask) != 0;
            } else {
                // Set mode allocates the block only when it is first needed, adds its size in
                // bytes to mem when one is given, and always returns true.
                if (bits[bucket] == null || (bits[bucket][slot] & mask) == 0) {
                    ensureAllocated();
                    if (bits[bucket] == null) {
                        bits[bucket] = new long[bucketLength];
                        if (mem != null) mem.addAndGet(8L*bucketLength);
                    }
                    bits[bucket][slot] |= mask;
                }
                return true;
            }
        }

        /**
         * Zeroing blockCount forces the block sizes to be computed again for the next scan.
         */
        void setContext(ItemCursor context) {
            this.context = context;
            blockCount = 0;
        }
        /**
         * Whether the cell set resolves the measure's dimension directly, decided once per counter
         * on the first increment.
         */
        private Boolean usesDirect = null;


        // Marks the cells of the cursor position in the bucket selected by the query cell index,
        // either directly or by merging the cells collected in the cell set
        public void increment(CellSet cellSet, ItemCursor cursor, int i) {
            long[][] rset;
            // Double-checked initialization so concurrent callers ask the cell set only once.
            if (usesDirect == null) {
                synchronized (this) {
                    if (usesDirect == null) {
                        usesDirect = cellSet.isDirect(owner.dimension);
                    }
                }
            }

            // Strategy 3 leaves the index at 0, so every query cell shares bucket 0.
            int intersect = 0;
            switch (strategy) {
                case 0: {
                    intersect = i;
                    break;}
                case 1: for (int t=0;t<termCount;t++) {
                    intersect += (((i % strides[t][1]) / strides[t][0]))*strides[t][2];
                }
                break;
                case 2: for (ItemPointer t : indexTerms) {
                    intersect = t.accumulateWith(cursor, intersect);
                }
                break;
            }

            // Locks the bucket's holder array, which copies share, so threads that share buckets
            // don't lose bits.
            synchronized (buckets[intersect]) {
                rset = (long[][]) buckets[intersect][0];
                if (rset == null) {
                    rset = allocate(); 
                    buckets[intersect][0] = rset;
                }
                // Direct mode marks the single item the cursor resolves to; otherwise the cell
                // set's bitset for the cursor's index is ORed in block by block.
                if (usesDirect) {
                    markCell(rset, owner.dimension.resolveItem(cursor), root, true, null);
                } else {
                    long[][] crset = cellSet.cellsFor((Index) cursor.source, owner);
                    for (int k=0;k<rset.length;k++) if (crset[k] != null) {
                        if (rset[k] == null) {
                            // A missing block adopts the cell set's block array itself, so it is
                            // shared from then on.
                            rset[k] = crset[k];
                        } else {
                            for (int l=0;l<rset[k].length;l++) rset[k][l] |= crset[k][l];
                        }
                    }
                }
            }
        }

        /**
         * Records the context's current fact for the given query cell, using the storage that
         * matches the counter's mode.
         */
        public void countCell(CubeModel model, ItemCursor objectCursor, int queryCellIndex) {
            // Mode 1 counts the fact under the context's current period item, creating the row on
            // first use.
            if (mode == 1) {
                if (context.hasData()) {
                    if (explodedCounts[queryCellIndex] == null) {
                        explodedCounts[queryCellIndex] = new int[model.period.items().size()];
                    }
                    explodedCounts[queryCellIndex][context.getPosition().bitPosition]++;
                }
            }
            else if (mode == 2) {
                // Mode 2 counts once when there is no data iterator; otherwise it counts each
                // period cell from the iterator whose data is present after preparing the context
                // for it.
                if (context.data == null) {
                    if (context.hasData()) {
                        simpleCounts[queryCellIndex]++;
                    }
                } else {
                    while (context.data.hasNext()) {
                        BitmaskItem cellKey = context.data.next();
                        context.prepare(cellKey);
                        if (context.hasData()) simpleCounts[queryCellIndex]++;
                    }
                }
            }
            else {
                long[][] rset;
                // Same bucket index rules as in increment, but strategy 2 reads its offsets from
                // the stored context.
                int intersect = 0;
                switch (strategy) {
                    case 0: {
                        intersect = queryCellIndex;
                        break;}
                    case 1: for (int t=0;t<termCount;t++)
                        {
                           intersect += (((queryCellIndex % strides[t][1])/ strides[t][0]))*strides[t][2];
                        }
                        break;
                    case 2: {
                    for (ItemPointer t : indexTerms) {
                        intersect = t.accumulateWith(context, intersect);
                    }
                        break;
                    }
                }
                // Nothing is marked when there is no iterator and the context has no data.
                if (context.data == null && !context.hasData()) return;
                synchronized (buckets[intersect]) {
                // With an iterator, a parametric dimension marks a cell for each period item with
                // data; otherwise only the first such item is marked, and the iterator is rewound
                // for the next call.
                if (context.data != null) {
                    rset = (long[][]) buckets[intersect][0];
                    if (rset == null) {
                        rset = allocate(); 
                        buckets[intersect][0] = rset;
                    }
                    while (context.data.hasNext()) {
                        BitmaskItem cellKey = context.data.next();
                        context.prepare(cellKey);
                        if (context.hasData()) {
                            markCell(rset, owner.dimension.resolveItem(context), root, true, null);
                            if (owner.dimension.isParametric()) continue;
                            context.data.rewind();
                            break;
                        }
                    }
                    return;
                } else
                if (context.hasData()) {
                    // Filtered measures and single-bucket layouts keep one bitset per bucket;
                    // otherwise each bucket keeps one bitset per period item, indexed by
                    // bitPosition, so evaluate can pick periods later.
                    if (owner.filtered || strategy == 3) {
                        rset = (long[][]) buckets[intersect][0];
                        if (rset == null) {
                            rset = allocate(); 
                            buckets[intersect][0] = rset;
                        }
                        markCell(rset, owner.dimension.resolveItem(context), root, true, null);
                    } else {
                        long[][][] crsets = (long[][][]) buckets[intersect][0];
                        if (crsets == null) {
                            crsets = new long[model.period.items().size()][][];
                            buckets[intersect][0] = crsets;
                        }
                        rset = crsets[context.getPosition().bitPosition];
                        if (rset == null) {
                            rset =  allocate();
                            crsets[context.getPosition().bitPosition] = rset;
                        }
                        markCell(rset, owner.dimension.resolveItem(context), root, true, null);
                    } return;
                }}
            }
        }

        /**
         * Folds another counter's results into this one: mode 0 ORs bitsets, and modes 1 and 2 add
         * counts.
         */
        public void mergeFrom(CellCounter results) {
            if (results == null) return;
            // Copies share their storage, so merging a copy into its source would count everything
            // twice.
            if (buckets == results.buckets && simpleCounts == results.simpleCounts && explodedCounts == results.explodedCounts) return;
            // Takes the other counter's strategy as well.
            strategy = results.strategy;
            switch (mode) {
                // Absent entries adopt the other counter's arrays by reference; present ones are
                // ORed block by block, assuming both sides hold the same kind of entry.
                case 0: for (int i1 = 0; i1<buckets.length; i1++) {
                    if (results.buckets[i1][0] != null) {
                        if (buckets[i1][0] == null) {
                            buckets[i1][0] = results.buckets[i1][0]; 
                        } else {
                            if (buckets[i1][0] instanceof long[][][]) {
                                long[][][] lrcs = (long[][][]) buckets[i1][0];
                                long[][][] rrcs = (long[][][]) results.buckets[i1][0];
                                if (rrcs == null) continue;
                                for (int k = 0; k < lrcs.length; k++) {
                                    if (rrcs[k] == null) continue;
                                    long[][] lrc = lrcs[k];
                                    if (lrc == null) {
                                        lrcs[k] = rrcs[k];
                                    } else {
                                        for (int l = 0; l < lrc.length; l++) {
                                            if (rrcs[k][l] != null) {
                                                long[] rrc = lrc[l];
                                                if (rrc == null) lrc[l] = rrcs[k][l];
                                                else for (int m = 0; m < rrc.length; m++)
                                                    rrc[m] |= rrcs[k][l][m];
                                            }
                                        }
                                    }
                                }
                            } else {
                                long[][] lrc = (long[][]) buckets[i1][0];
                                long[][] rrc = (long[][]) results.buckets[i1][0];
                                if (rrc == null) continue;
                                for (int l = 0; l < lrc.length; l++) {
                                    if (rrc[l] == null) continue;
                                    long[] lrcv = lrc[l];
                                    if (lrcv == null) lrc[l] = rrc[l];
                                    else for (int l1 = 0; l1 < lrcv.length; l1++)
                                        lrcv[l1] |= rrc[l][l1];
                                }
                            }
                        }
                    }
                } break;
                // Adds counts row by row, adopting whole rows when this side lacks them.
                case 1: {
                    if (results.explodedCounts != null) {
                        if (explodedCounts == null) {
                            explodedCounts = results.explodedCounts;
                        } else {
                            for (int i2=0;i2<explodedCounts.length;i2++) {
                                if (results.explodedCounts[i2] != null) {
                                    if (explodedCounts[i2] == null) {
                                        explodedCounts[i2] = results.explodedCounts[i2];
                                    } else for (int i3=0;i3<explodedCounts[i2].length;i3++) {
                                        explodedCounts[i2][i3] += results.explodedCounts[i2][i3];
                                    }
                                }
                            }
                        }
                    }
                    break;
                    }
                // Adds counts per query cell, adopting the whole array when this side lacks one.
                case 2: if (results.simpleCounts != null) {
                    if (simpleCounts == null) simpleCounts = results.simpleCounts;
                    else
                        for (int i2=0;i2<simpleCounts.length;i2++)
                            simpleCounts[i2] += results.simpleCounts[i2];
                    }
                    break;
                default:
                    throw new RuntimeException("Unknown simple counter selector "+mode);
            }
        }

        /**
         * Returns the bucket's single bitset as it is, or a fresh union of its per-period bitsets;
         * returns null for an empty bucket.
         */
        long[][] collectCells(int i) {
            if (buckets[i][0] == null) return null;
            if (buckets[i][0] instanceof long[][] lrc2) {
                return lrc2;
            } else {
                // Merges the per-item cell bitsets into one
                long[][][] lrcs = (long[][][]) buckets[i][0];
                long[][] lrc = null;
                for (int n=0;n<lrcs.length;n++) if (lrcs[n] != null) {
                    if (lrc == null) {
                        lrc = new long[lrcs[n].length][];
                    }
                    for (int k=0;k<lrcs[n].length;k++) if (lrcs[n][k] != null) {
                        if (lrc[k] == null) lrc[k] = new long[lrcs[n][k].length];
                        for (int l=0;l<lrcs[n][k].length;l++)
                            lrc[k][l] |= lrcs[n][k][l];
                    }
                }
                return lrc;
            }
        }

        /**
         * Converts the mode 0 bitsets into counts per query slot, either plain counts or partition
         * counts when any split has more than one group; modes 1 and 2 already hold counts and
         * return at once.
         */
        public void initialize(Cube cube, FactCursor factCursor, List<BitmaskItem>[] splits, BitmaskItem bitmask) {
            CubeModel model = cube.model;
            if (mode != 0) return;
            // A frozen period keeps its counts, so the conversion is done only once.
            if (model.period.isFrozen() && simpleCounts != null) return;
            simpleCounts = null;
            explodedCounts = null;
            // One split with two or more groups is enough to switch from plain counts to partition
            // counts.
            boolean useSlices = false;
            if (splits != null) {
                for (List<BitmaskItem> partition : splits) {
                    if (partition.size() > 1) {
                        useSlices = true; break;
                    }
                }
            }
            if (useSlices) {
                sliceCounts = new PartitionCounts[factCursor.query.slots.length];
            } else {
                simpleCounts = new int[factCursor.query.slots.length];
            }
            CompositeIndex xpl;
            // At most one explode filter is allowed; a copy of its index is used to compute query
            // offsets, because selecting items changes that index.
            if (factCursor.query.explodeFilters != null && !factCursor.query.explodeFilters.isEmpty()) {
                if (factCursor.query.explodeFilters.size() > 1)
                    throw new RuntimeException("Cannot process more then one exploding filter!");
                xpl = factCursor.query.explodeFilters.get(0).copyIndex();
            } else {
                xpl = null;
            }
            // Single-bucket layout: each cell marked in bucket 0 is placed in its query slot by
            // summing the offsets of its linked items across the terms.
            if (strategy == 3) {
                List<ItemPointer> terms = factCursor.query.terms(cube);
                factCursor.setCurIndex(0);
                    DimensionItem root = owner.dimension.getRoot();
                    long[][] cells = collectCells(0);
                    if (cells == null) return;
                    outer: for (CellIterator c = new CellIterator(cells, root, root.getDimension().collectAtLevel(root, owner.level)); c.hasNext();) {
                        DimensionItem k = c.advance();
                        int index = 0;
                        for (ItemPointer t : terms) {
                            if (t.slot == t.depth) continue;
                            DimensionItem p = t.item.getDimension() == k.getDimension() ? k : k.getLinkedItem(t.item.getDimension());
                            if (xpl != null) {
                                xpl.selectItem(p);
                            } else {
                                int offset = t.offsetOf(p);
                                // A negative offset means the cell's item is outside the query, so
                                // the cell is not counted.
                                if (offset < 0) continue outer;
                                index += offset;
                            }
                        }
                        // With an explode filter, the slot comes from the filter index after the
                        // linked items have been selected into it.
                        if (xpl != null) index = xpl.offsetOf(k);
                        if (simpleCounts != null) {
                            // Cells whose period bits miss the bitmask are left out of the plain
                            // counts.
                            if (bitmask != null && !bitmask.testBit(((KeyPeriodItem) k).getPeriod().getBits())) continue;
                            this.simpleCounts[index]++;
                        } else {
                            if (sliceCounts[index] == null) sliceCounts[index] = new PartitionCounts(model, splits);
                            sliceCounts[index].recordCell(((KeyPeriodItem) k).getPeriod());
                        }
                    }
            } else {
            // Strategies 1 and 2 spread the buckets over cube.threadCount threads; each thread
            // works on distinct buckets but adds into the shared count arrays.
            if (strategy != 0) {
                List<ItemPointer> terms = factCursor.query.terms(cube);
                List<DimensionItem> onLevel = owner.dimension.getRoot().getDimension().collectAtLevel(owner.dimension.getRoot(), owner.level);
                List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
                List<Thread> threads1 = new ArrayList<>();
                for (int k = 0; k < cube.threadCount; k++) {
                    final int k0 = k;
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            CompositeIndex xpl1 = null;
                            // Each thread selects items into its own copy of the explode index.
                            if (xpl != null) xpl1 = xpl.copyIndex();
                            try {
                                // Each thread handles the buckets whose index modulo the thread count equals its number
                                for (int i = 0; i < buckets.length; i++) {
                                    if (i % cube.threadCount != k0)
                                        continue;
                                    countExploded(i, xpl1, onLevel, terms, bitmask, model, splits);
                                }
                            } catch (Exception e) {
                                errors.add(e);
                            }
                        }
                    };
                    t.start();
                    threads1.add(t);
                }
                // Waits for every thread before the counts are used.
                for (Thread t : threads1) {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        errors.add(e);
                    }
                }
                // The first error from any thread is rethrown wrapped once all threads have
                // finished.
                if (!errors.isEmpty()) {
                    throw new RuntimeException(errors.get(0));
                }
            } else {
                // Under strategy 0, bucket i is query cell i, so each bucket's marked cells are
                // counted straight into that slot.
                DimensionItem root = owner.dimension.getRoot();
                List<Thread> threads1 = new ArrayList<>();
                List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
                for (int k = 0; k < cube.threadCount; k++) {
                    final int k0 = k;
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                for (int i = 0; i < buckets.length; i++) {
                                    if (i % cube.threadCount != k0)
                                        continue;
                                    countPartition(i, root);
                                }
                            } catch (Exception e) {
                                errors.add(e);
                            }
                        }
                    };
                    t.start();
                    threads1.add(t);
                }
                for (Thread t : threads1) {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        errors.add(e);
                    }
                }
                if (!errors.isEmpty())
                    throw new RuntimeException(errors.get(0));
            }


            }
            // Once a frozen period has its counts, the bitsets are released; the check at the
            // start of initialize then skips any later rebuild.
            if (model.period.isFrozen() && simpleCounts != null) {
                buckets = null;
            }
        }

        /**
         * Counts the marked cells of one bucket into the query slot with the same index.
         */
        private void countPartition(int slot, DimensionItem root) {
            long[][] cells = collectCells(slot);

            if (cells != null) for (CellIterator c = new CellIterator(cells, root, root.getDimension().collectAtLevel(root, owner.level)); c.hasNext();) {
                simpleCounts[slot]++;
                c.advance();
            }
        }

        /**
         * Turns one bucket back into query coordinates, then places each of its marked cells in a
         * query slot just as the single-bucket case does.
         */
        private void countExploded(int slot, CompositeIndex xpl1, List<DimensionItem> onLevel, List<ItemPointer> terms, BitmaskItem bitmask, CubeModel model, List<BitmaskItem>[] splits) {
            long[][] cells = collectCells(slot);
            if (cells != null) {
                int offset = 0;
                // Decodes the bucket index one index term at a time and selects that term's item
                // into the explode index.
                if (xpl1 != null) {
                    int is = slot;
                    for (int x = 0; x < termCount; x++) {
                        int xn = (is * strides[x][2]) % strides[x][3];
                        ItemPointer t = indexTerms.get(x);
                        xpl1.selectItem(t.pickItem(t.item.getDimension(), xn));
                        is /= (strides[x][3] / strides[x][2]);
                    }
                } else {
                    // Example with the earlier strides: bucket 5 gives A item 5%3 = 2 and C item
                    // 1; if C's offset at bucket stride 3 is 3, it becomes 3/3*12 = 12, so the
                    // base query offset is 2 + 12 = 14.
                    int is = slot;
                    for (int x = 0; x < termCount; x++) {
                        int xn = (is % (strides[x][3] / strides[x][2])) * strides[x][2];
                        ItemPointer t = indexTerms.get(x);
                        // смещение элемента по шагу корзин переводится в шаг ячеек запроса
                        int n = t.offsetOf(t.pickItem(t.item.getDimension(), xn)) / strides[x][2] * strides[x][0];
                        offset += n;
                        is /= (strides[x][3] / strides[x][2]);
                    }
                }
                // Each marked cell then adds offsets only for terms on the measure's dimension or
                // its children, since the index terms are already part of the base offset.
                DimensionItem root = owner.dimension.getRoot();
                outer:
                for (CellIterator c = new CellIterator(cells, root, onLevel); c.hasNext(); ) {
                    DimensionItem k = c.advance();
                    int index = offset;
                    for (ItemPointer t : terms) {
                        if (t.slot == t.depth) continue;
                        if (owner.dimension != t.item.getDimension() && !((CompositeDimension)owner.dimension).children.contains(t.item.getDimension())) continue;
                        DimensionItem p = t.item.getDimension() == k.getDimension() ? k : k.getLinkedItem(t.item.getDimension());
                        if (xpl1 != null) {
                            xpl1.selectItem(p);
                        } else {
                            int offset1 = t.offsetOf(p);
                            if (offset1 < 0) continue outer;
                            index += offset1;
                        }
                    }
                    if (xpl1 != null) index = xpl1.offsetOf(k);
                    if (simpleCounts != null) {
                        if (bitmask != null && !bitmask.testBit(((KeyPeriodItem) k).getPeriod().getBits()))
                            continue;
                        this.simpleCounts[index]++;
                    } else {
                        if (sliceCounts[index] == null)
                            sliceCounts[index] = new PartitionCounts(model, splits);
                        sliceCounts[index].recordCell(((KeyPeriodItem) k).getPeriod());
                    }
                }
            }
        }

        /**
         * Returns the count for the cursor's query cell: precomputed counts if initialize made
         * them, otherwise counts read from the bitsets, or the mode 1 and 2 counts.
         */
        public double evaluate(FactCursor fcursor) {
            switch (mode) {
                // Precomputed plain counts take priority over partition counts, and both take
                // priority over the bitsets.
                default: if (simpleCounts != null) return simpleCounts[fcursor.getIndex()];
                        if (sliceCounts != null) {
                            if (sliceCounts[fcursor.getIndex()] == null) return 0;
                            return sliceCounts[fcursor.getIndex()].countFor(fcursor.indices);
                        }
                        long[][] cells = null;
                        int lintersect = 0;
                        // The strides formula is used here for every strategy; under strategy 0 it
                        // gives back the query index.
                        for (int t=0;t<termCount;t++) {
                           lintersect += (((fcursor.getIndex() % strides[t][1])/ strides[t][0]))*strides[t][2];
                        }
                        if (buckets[lintersect][0] == null) return 0;
                        DimensionItem root = owner.dimension.getRoot();
                        // Per-period bitsets give the slice for the cursor's position, or the
                        // union of the slices for each period the cursor's data iterator returns.
                        if (buckets[lintersect][0] instanceof long[][][]) {
                            long[][][] lrcs = (long[][][]) buckets[lintersect][0];
                            if (lrcs == null) return 0;
                            if (fcursor.data == null) {
                                cells = lrcs[fcursor.getPosition().bitPosition];
                            } else {
                                while (fcursor.data.hasNext()) {
                                    int n = ((BitmaskItem) fcursor.data.next()).bitPosition;
                                    if (lrcs[n] == null) continue;
                                    for (int k = 0, ll = lrcs[n].length; k < ll; k++) {
                                        if (lrcs[n][k] == null) continue;
                                        if (cells == null) cells = new long[ll][];
                                        for (int l = 0, m = lrcs[n][k].length; l < m; l++) {
                                            if (cells[k] == null) cells[k] = new long[m];
                                            cells[k][l] |= lrcs[n][k][l];
                                        }
                                    }
                                }
                            }
                        } else {
                            // A filtered measure whose cursor covers several periods, or a
                            // position that is not fixed, checks each marked cell against the
                            // filter terms and against the cursor's period or periods.
                            if (owner.filtered && (fcursor.data != null || fcursor.getPosition() != null && !fcursor.getPosition().fixed)) {
                                // Counts the marked cells one by one against the cursor periods
                                long[][] lrc = (long[][]) buckets[lintersect][0];
                                int r = 0;
                                List<KeyPeriodItem> onLevel = (List<KeyPeriodItem>) ((ParameterDimension) root.getDimension()).collectAtLevel(root, owner.level);
                                for (KeyPeriodItem k : onLevel) {
                                    if (!markCell(lrc, k, root, false, null)) continue;
                                    if (strategy != 0 && !matches(k, fcursor)) continue;
                                    if (fcursor.data == null) {
                                        if (k.getPeriod() == fcursor.getPosition()) r++;
                                        continue;
                                    }
                                    if (((PeriodIterator) fcursor.data).matches(k.getPeriod())) r++;
                                }
                                return r;
                            }
                            cells = (long[][]) buckets[lintersect][0];
                        }
                        if (cells == null) return 0;
                        int cnt = 0;
                        // Under strategy 0 no filter terms exist, so the count is the number of
                        // set bits.
                        if (strategy == 0) {
                            for (long[] ce : cells) {
                                if (ce == null) continue;
                                for (long w : ce)
                                    for (int i2 = 0; i2 < 64; i2++) {
                                        if ((w & 1l << i2) != 0) cnt++;
                                    }
                            }

                        } else {
                            // Otherwise each level item is tested in the bitset and kept only if
                            // it matches the cursor's filter terms.
                            for (DimensionItem k : (List<DimensionItem>) root.getDimension().collectAtLevel(root, owner.level)) {
                                if (!markCell(cells, k, root, false, null)) continue;
                                if (!matches(k, fcursor)) continue;
                                cnt++;
                            }
                        }
                        return cnt;
                // Mode 1 reads the count for the cursor's period item, or sums the counts over the
                // periods the data iterator returns; a missing row means zero.
                case 1: if (explodedCounts[fcursor.getIndex()] == null) return 0;
                        if (fcursor.data == null) {
                            return explodedCounts[fcursor.getIndex()][fcursor.getPosition().bitPosition];
                        }
                        else {
                            int s = 0;

                            while (fcursor.data.hasNext()) {
                                s += explodedCounts[fcursor.getIndex()][((BitmaskItem) fcursor.data.next()).bitPosition];
                            }
                            return s;
                        }
                // Mode 2 holds one count per query cell.
                case 2: return simpleCounts[fcursor.getIndex()];
            }
        }

        /**
         * A cell matches when, for every filter term, its linked item at the term's depth has the
         * same index as the item the cursor resolves in that dimension; unlinked items and root
         * items always pass.
         */
        public boolean matches(DimensionItem k, FactCursor fcursor) {
            for (ItemPointer f : filterTerms) {
                DimensionItem p = k.getLinkedItem(f.item.getDimension());
                if (p == null || p == f.item.getDimension().getRoot()) continue;
                if (p.getPathIndex(f.depth) != p.getDimension().resolveItem(fcursor).index)
                    return false;
            }
            return true;
        }
        
        /**
         * Rough size in bytes: in mode 0 each array adds two 8-byte words and each long adds one
         * word; in modes 1 and 2 each array adds 16 bytes and each int adds 4.
         */
        public double memorySize() {
            double result = 0;
            switch (mode) {
                case 0: if (buckets != null && buckets.length > 0) {
                    for (int k = 0; k<buckets.length; k++) {
                        result += 2;
                        if (buckets[k][0] != null) {
                            result += 2;
                            if (buckets[k][0] instanceof long[][][]) {
                                long[][][] lrcs = (long[][][]) buckets[k][0];
                                if (lrcs == null) continue;
                                for (int k2 = 0, ll = lrcs.length; k2 < ll; k2++) {
                                    result += 2;
                                    if (lrcs[k2] == null) continue;
                                    for (int l2 = 0, m = lrcs[k2].length; l2 < m; l2++) {
                                        result += 2;
                                        if (lrcs[k2][l2] == null) continue;
                                        result += lrcs[k2][l2].length;
                                    }
                                }
                            } else {
                                long[][] cells = (long[][]) buckets[k][0];
                                if (cells != null) {
                                    result += 2;
                                    for (int k2 = 0, ll = cells.length; k2 < ll; k2++) {
                                        result += 2;
                                        if (cells[k2] == null) continue;
                                        result += cells[k2].length;
                                    }
                                }
                            }
                        }
                    }
                    result *= 8;
                }
                break;
                case 1: if (explodedCounts != null) {
                    result += 4 * 4;
                    for (int k = 0; k < explodedCounts.length; k++) {
                        result += 4 * 4;
                        if (explodedCounts[k] == null) continue;
                        result += explodedCounts[k].length * 4;
                    }
                }
                break;
                case 2: if (simpleCounts != null) {
                    result += 4 * 4;
                    result += simpleCounts.length * 4;
                }
                break;
                default:
                    throw new RuntimeException("Unknown simple counter selector "+mode);
            }
            return result;
        }

        /**
         * Iterates the level items whose bits are set, where bit i stands for onLevel.get(i).
         */
        class CellIterator implements Iterator {
            long[][] cellBits;
            DimensionItem start;
            List<DimensionItem> onLevel;
            DimensionItem next = null;
            int i;
            /**
             * Finds the first set bit at once, so hasNext is correct before the first call.
             */
            CellIterator(long[][] cells, DimensionItem root, List<DimensionItem> onLevel) {
                this.cellBits = cells;
                this.start = root;
                this.onLevel = onLevel;
                advance();
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            /**
             * Returns the item found earlier and searches onward for the next one; once the level
             * list is used up, next stays null and hasNext turns false.
             */
            public DimensionItem advance() {
                DimensionItem result = next;
                next = null;
                if (i < onLevel.size()) {
                    outer:
                    while (next == null) {
                        do {
                            int k = i / 64;
                            int u = k / BUCKET_COUNT;
                            if (cellBits[u] != null) {
                                int l = k % BUCKET_COUNT;
                                long w = 1l << (i % 64);
                                if ((cellBits[u][l] & w) != 0) {
                                    next = onLevel.get(i);
                                }
                                i++;
                                if (i >= onLevel.size()) return result;
                                continue outer;
                            }
                            i += BUCKET_COUNT;
                        } while (i < onLevel.size());
                        return result;
                    }
                }
                return result;
            }

            @Override
            public Object next() {
                return advance();
            }
        }
        
        
    }

    /**
     * Resolves the level name on first use: a name found at position p in the dimension's comments
     * becomes level p + 1, and a name that is not found is parsed as a number. For example "Month"
     * in ["Year", "Month"] gives level 2.
     */
    CellCounter createCounter(Cube cube, CubeQuery query) {
        if (level < 0) {
            if (levelName != null && !levelName.equals("") && dimension.getComments() != null && !dimension.getComments().isEmpty()) {
                level = dimension.getComments().indexOf(levelName);
                if (level == -1) {
                    try {
                        level = Integer.parseInt(levelName);
                    } catch (Exception e) {
                        throw new RuntimeException("Не найден уровень " + levelName + " в измерении " + dimension);
                    }
                } else level++;
            }
            // Checked only while the level is unresolved, so measures built with an explicit level
            // keep filtered false.
            if (dimension instanceof ParameterDimension pd) filtered = pd.isMultiValued();
        }
        return new CellCounter(cube, this, query);
    }

    /**
     * Only fact cursors read the counter; any other cursor gets the value 1.
     */
    @Override
    public double get(CubeCursor acursor) {
        if (acursor instanceof FactCursor fcursor) {
            return get(fcursor);
        }
        return 1;
    }

    /**
     * Reads the counter this measure registered under in the cursor's query.
     */
    @Override
    public double get(FactCursor fcursor) {
        return fcursor.query.counters[registryIndex].evaluate(fcursor);
    }

    /**
     * A measure depends only on itself.
     */
    @Override
    Set<Parameter> getDependencies() {
        return new HashSet<Parameter>(Arrays.asList(this));
    }

    @Override
    public Parameter asExpression() {
        return this;
    }
}
