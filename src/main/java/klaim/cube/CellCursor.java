/*
 * Iterator over bitmask items that can restart and re-read its current item.
 */
package klaim.cube;

import java.util.Iterator;

interface CellCursor extends Iterator<Dimension.BitmaskItem> {

    void reset();

    void rewind();

    Dimension.BitmaskItem current();

}
