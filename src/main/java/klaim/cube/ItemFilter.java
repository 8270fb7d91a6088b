/*
 * Holds a dimension and the items listed for it in a serialized filter, and derives index offsets
 * and a cached match count from the owning query's row and column pointers.
 */
package klaim.cube;

import java.util.ArrayList;
import java.util.List;

//фильтр по перечисленным элементам измерения, разобранный из строки
//TODO расчет только тех сегментов которые необходимы для отобржания
public class ItemFilter {
    Dimension dimension;
    List<Dimension.DimensionItem> items;
    int cachedCount;
    /**
     * Set when any single index carries a leading minus; it applies to the whole filter, not just
     * to that item.
     */
    boolean negated;
    final CubeQuery owner;

    ItemFilter(CubeQuery owner, CubeModel model, String row) {
        this.owner = owner;
        items = new ArrayList<>();
        cachedCount = -1;
        negated = false;
        int n = 0;
        String[] parts = row.split(Cube.PART_SEPARATOR);
        if (parts.length > 1) {
            dimension = model.getItemById(Long.parseLong(parts[n++]));
            String[] indexes = parts[n].split(Cube.ITEM_SEPARATOR);
            for (String i : indexes) {
                if (i.isEmpty()) {
                    return;
                }
                if (i.startsWith("-")) {
                    negated = true;
                    i = i.substring(1);
                }
                // Indexes are hex, so "1a" selects item 26, and "-1a" also sets negated.
                int j = Integer.parseInt(i,16);
                items.add(dimension.getItemByIndex(j));
            }
        }
    }

    //измерение которое порождает дополнительные строки при  поиске соответствий
    int extraRows(Dimension.DimensionItem curItem) {
        // Rows are searched before columns. The first pointer of this dimension whose depth
        // differs from its slot gives stride times (coefficient - 1), so stride 5 and coefficient
        // 2 give 5; with no such pointer the result is 0.
        for (ItemPointer k : owner.rowPointers) {
            if (k.ownerId == dimension.dimId) {
                if (k.depth != k.slot) {
                    return k.stride * (curItem.getCoefficient(k.slot, k.depth) - 1);
                }
            }
        }
        for (ItemPointer k : owner.colPointers) {
            if (k.ownerId == dimension.dimId) {
                if (k.depth != k.slot) {
                    return k.stride * (curItem.getCoefficient(k.slot, k.depth) - 1);
                }
            }
        }
        return 0;
    }

    //TODO кэширование на уровне индекса куба ,применяемое для простых условий
    int countMatches() {
        if (cachedCount >= 0) {
            return cachedCount;
        }
        // Only pointers whose depth differs from their slot are counted, and the first one of
        // another dimension supplies its stride. Failing that, exactly one counted pointer gives
        // 1; otherwise -1 is returned and not cached, so each call scans again.
        int count = 0;
        for (var k : owner.rowPointers) {
            if (k.slot == k.depth) continue;
            count++;
            if (k.ownerId != dimension.dimId) {
                cachedCount = k.stride;
                break;
            }
        }
        if (cachedCount < 0) {
            for (var k : owner.colPointers) {
                if (k.slot == k.depth) continue;
                count++;
                if (k.ownerId != dimension.dimId) {
                    cachedCount = k.stride;
                    break;
                }
            }
        }
        if (cachedCount < 0) {
            if (count == 1) {
                //для сложных
                cachedCount = 1;
            }
        }
        return cachedCount;
    }
   }
