/*
 * Walks a list of bitmask items where hasNext does the advancing and next only reads the new
 * position, so each next must follow a hasNext.
 */
package klaim.cube;

import java.util.List;

class ListCursor implements CellCursor {
    List<Dimension.BitmaskItem> items;
    int index = -1;

    ListCursor(List<Dimension.BitmaskItem> items) {
        this.items = items;
    }

    public boolean hasNext() {
        // Running off the end puts index back to -1. On a two-item list, the third hasNext returns
        // false and the next loop starts again at item 0.
        if (++index < items.size()) {
            return true;
        }
        index = -1;
        return false;
    }

    public Dimension.BitmaskItem currentItem() {
        return items.get(index);
    }

    public void reset() {
        index = -1;
    }

    public void rewind() {
        reset();
    }

    public Dimension.BitmaskItem current() {
        return items.get(index);
    }

    public Dimension.BitmaskItem next() {
        return currentItem();
    }
}
