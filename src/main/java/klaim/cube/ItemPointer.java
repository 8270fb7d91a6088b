/*
 * Points at one dimension item at a given depth and converts a cursor position to an offset in a
 * flat mixed-radix index, or an index back to an item. Only ids and numbers are serialized; relink
 * restores the transient item and dimension links from the cube's model after deserialization.
 */
package klaim.cube;

import java.io.Serializable;
import java.util.List;

import klaim.cube.Dimension.DimensionItem;

class ItemPointer implements Serializable {	
	long ownerId;
	int itemIndex, slot, depth;
	int stride = 1;
	boolean active;
	
	transient DimensionItem item;
	transient Dimension dimension;	
	transient List<DimensionItem> items;	
	
	protected ItemPointer() {
	}
	
	ItemPointer(DimensionItem item, int depth) {
		this.item = item;
		dimension = item.getDimension();		
		ownerId = item.getDimension().dimId;
		itemIndex = item.getIndex();
		slot = item.level;
		this.depth = depth;
	}
	
	@Override
	public String toString() {
		return ownerId + "-" + Integer.toHexString(itemIndex) + "-" + depth + ";";
	}

	boolean matchesId(long id) {
		return ownerId == id;		
	}
	
	ItemPointer copy() {
		return new ItemPointer(item, depth);
	}

	void setStride(int stride) {
		this.stride = stride;			
	}

	void relink(Cube cube) {
		this.item = cube.model.getItemById(ownerId).getItemByIndex(itemIndex);
		dimension = item.getDimension();		
	}
	
	public int getValue() {		
		return item.countAtLevel(depth);
	}	
	
	int accumulateWith(CubeCursor.ItemCursor ctx, int index) {
		return accumulate(ctx, index);
	}

	int accumulate(CubeCursor eval, int index) {
	
		DimensionItem candidate = dimension.resolveItem(eval);
		// Returns -1 when the cursor's item does not lie under this pointer's item at its slot,
		// which callers treat as no match.
		if (candidate == null || candidate.getPathIndex(slot) != itemIndex)
			return -1;

		return index + offsetOf(candidate);
	}

	public int offsetOf(DimensionItem candidate) {		
		// Coefficients count from one: with stride 4 and coefficient 3 the offset is 4 * 2 = 8.
		return stride * (candidate.getCoefficient(slot, depth) - 1);
	}
	
	DimensionItem pickItem(Dimension dim, int index) {
	
		getItems();
		if (dim != item.getDimension())
			return null;
				
		// Inverse of offsetOf: with stride 4, three items and index 9, 9 / 4 = 2 and 2 % 3 = 2
		// picks the third item.
		return items.get(index / stride % items.size());
	}

	List<DimensionItem> getItems() {		
		if (items == null) 
			items = item.getItemsAtLevel(depth);
		return items;
	}

			
}
