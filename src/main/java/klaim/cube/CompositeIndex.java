package klaim.cube;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines one dimension or child index from each query into a single mixed-radix position. The
 * size is the product of the item counts of all parts.
 */
public class CompositeIndex extends ItemPointer {

	transient List<CubeQuery> queries;
	List<Long> ids = new ArrayList<Long>();
	transient List<CubeQuery> idBlocks = new ArrayList<CubeQuery>();
	transient List<Dimension> cached;
	List<CompositeIndex> children= new ArrayList<CompositeIndex>();
	List<CubeQuery> childBlocks = new ArrayList<CubeQuery>();
	List<Integer>[] indexLists;
	int[][] offsets;
	int[][] strides;
	int size;
	boolean complete = true;
	int[] selected;
	
	protected CompositeIndex() {}

	public CompositeIndex(CubeModel model, List<CubeQuery> queries) {
		this.queries = queries;
		indexLists = new List[queries.size()];
		strides = new int[queries.size()][];
		offsets = new int[queries.size()][];
		
        // Each query adds at most one part. That is the first plain row item with depth != slot,
        // else such a column item, else the first composite sub item as a child. The first part
        // found also fills this pointer's own fields.
        loop: for (CubeQuery query: queries) {
        	for (ItemPointer ref2: (List<ItemPointer>) (List) query.rowItems) {
        		if (!(ref2 instanceof CompositeIndex) && ref2.depth != ref2.slot) {
        			ids.add(ref2.ownerId);
        			idBlocks.add(query);
        			if (item == null) {
        				item = ref2.item;
        				itemIndex = ref2.itemIndex;
        				ownerId = ref2.ownerId;
        				slot = ref2.slot;
        				depth = ref2.depth;
        			}
        			continue loop;
        		}
        	}
        	for (ItemPointer ref2: (List<ItemPointer>) (List) query.colItems) {
        		if (!(ref2 instanceof CompositeIndex) && ref2.depth != ref2.slot) {
        			ids.add(ref2.ownerId);
        			idBlocks.add(query);
        			if (item == null) {
        				item = ref2.item;
        				itemIndex = ref2.itemIndex;
        				ownerId = ref2.ownerId;
        				slot = ref2.slot;
        				depth = ref2.depth;
        			}
        			continue loop;
        		}
        	}
        	for (ItemPointer ref1: (List<ItemPointer>) (List) query.subItems) {
        		if (ref1 instanceof CompositeIndex) {
        			CompositeIndex ref2 = (CompositeIndex) ref1;
        			children.add(ref2);
        			childBlocks.add(query);
        			if (item == null) {
        				item = ref1.item;
        				itemIndex = ref1.itemIndex;
        				ownerId = ref1.ownerId;
        				slot = ref1.slot;
        				depth = ref1.depth;
        			}
        			break;
        		}
        	}
        }
        
        // Id parts use slots 0..n-1 of indexLists, offsets and strides. Child parts use slot i +
        // n. A slot stays null when its query added no part.
        int n = ids.size();
        for (int i = 0; i < n; i++) {
        	Dimension d = model.getItemById(ids.get(i));
        	if (!d.isKey()) complete = false;
			CubeQuery block = idBlocks.get(i);
			CubeCursor.FactCursor cursor = new CubeCursor.FactCursor(block);
			for (int j = 0; j < block.valueSlots.length; j++) {
				if (block.valueSlots[j] == null) continue;
				cursor.setCurIndex(j);
				Dimension.DimensionItem item = cursor.getItem(d);
				List indices = indexLists[i];
				int[] offset;
				if (indices == null) {
					indices = new ArrayList<>();
					indexLists[i] = indices;
					offset = new int[d.items.size()];
					offsets[i] = offset;
					strides[i] = new int[d.items.size()];
				}
				else offset = offsets[i];
				indices.add(item.getIndex());
				// Stores the position plus one, so 0 means the item is absent. A repeated item
				// points to its last entry.
				offset[item.getIndex()] = indices.size();
			}
        }
        
        for (int i = 0; i < children.size(); i++) {
           	CompositeIndex ref = children.get(i);
           	if (!ref.isComplete()) complete = false;
           	int offset[] = new int[ref.size];
           	this.offsets[i + n] = offset;
           	strides[i + n] = new int[ref.size];
			CubeQuery block = childBlocks.get(i);
           	for (int j = 0; j < block.valueSlots.length; j++) {
				if (block.valueSlots[j] == null) continue;
				List indices = indexLists[i + n];
				if (indices == null) {
					indices = new ArrayList<>();
					indexLists[i + n] = indices;
				}
				indices.add(j);
				// A child slot j is treated the same way: the position plus one, with 0 meaning
				// absent.
				offset[j] = indices.size();
			}
        }
        
        // Strides are built as position times the product of the sizes of earlier parts. With part
        // sizes 3 and 2, the second part's positions are multiplied by 3, and size is 6. Absent
        // items end up at -1, which gives a negative stride that accumulate treats as a miss.
        size = 1;
        for (int j = 0; j < strides.length; j++) {
        	if (strides[j] == null) continue;
        	for (int k = 0; k < strides[j].length; k++) {
        		offsets[j][k]--;
        		strides[j][k] = offsets[j][k] * size;
        	}
        	size *= indexLists[j].size();
        }
	}
	
	@Override
	boolean matchesId(long id) {
		if (ids.contains(id)) return true;
		for (CompositeIndex child : children) if (child.matchesId(id)) return true;
		return false;
	}

	void collectDimensions(List<Dimension> result) {
		// Needs relink first, because cached is filled only there.
		result.addAll(cached);
		for (CompositeIndex child : children) child.collectDimensions(result);
	}

	boolean isComplete() {
		return complete;
	}

	public CellValue findCell(Cube context, CubeQuery parent, Dimension d, long[] valuePool, Parameter parameter, int parameterCount) {
		// Entry 0 resolves through the parent query. Other entries resolve through the query block
		// that contributed that id.
		if (!matchesId(d.getDimId())) return null;
		for (int i = 0; i < cached.size(); i++) 
			if (cached.get(i) == d) {
				return i == 0 
		    		? new CellValue(context, parent, null, valuePool, parameter, parameterCount) 
		    		: new CellValue(context, idBlocks.get(i), null, valuePool, parameter, parameterCount);
			}
		for (int i = 0; i < children.size(); i++) 
			if (children.get(i).matchesId(d.getDimId())) {
				return children.get(i).findCell(context, childBlocks.get(i), d, valuePool, parameter, parameterCount);
			}
		return null;
	}

	/**
	 * Only children are copied deeply. The id lists, index lists and stride tables are shared with
	 * the original, and selected is not copied.
	 */
	CompositeIndex copyIndex() {
		CompositeIndex copy = new CompositeIndex();
		copy.ids = ids; copy.queries = queries; copy.idBlocks = idBlocks; 
		copy.childBlocks = childBlocks; copy.cached = cached; copy.complete = complete;
		copy.children = new ArrayList<CompositeIndex>(); for (CompositeIndex child : children) copy.children.add(child.copyIndex());
		copy.indexLists = indexLists;
		copy.offsets = offsets;
		copy.strides = strides;
		copy.size = size;
		copy.stride = stride;
		copy.item = item; copy.itemIndex = itemIndex; copy.ownerId = ownerId; copy.slot = slot; copy.depth = depth;
		return copy;
	}
	
	@Override
	void setStride(int value) {
		stride = value;
	}
	
	@Override
	void relink(Cube cube) {
		super.relink(cube);
		if (cached == null) {
			cached = new ArrayList<Dimension>();
			for (Long id : ids) cached.add(cube.model.getItemById(id));
		}
		for (CompositeIndex child : children) 
			child.relink(cube);
	}
	
	@Override
	public int getValue() {
		return size;
	}

	public int countItems(Dimension d) {
		for (int i = 0; i < cached.size(); i++) {
			// Stops at the first empty slot and returns 0.
			if (strides[i] == null) return 0;
			if (cached.get(i) == d) 
				return indexLists[i].size();
		}
		for (CompositeIndex child : children) {
			int ref = child.countItems(d);
			if (ref > 0) return ref;
		}
		return 0;
	}

	/**
	 * offsetOf sums selected, so selectItem must have been called for every id part before it.
	 */
	public boolean selectItem(Dimension.DimensionItem item) {
		int n = ids.size();
		if (selected == null) selected = new int[n];
		for (int i = 0; i < n; i++) {
			if (strides[i] == null) return false;
			if (ids.get(i)== item.getDimension().getDimId()) {
				selected[i] = strides[i][item.index]; 
				return true;
			}
		}
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i).selectItem(item)) return true;
		}
		return false;
	}

	@Override
	public int offsetOf(Dimension.DimensionItem item) {
		int offset = 0;
		int n = ids.size();
		for (int i = 0; i < n; i++) offset += selected[i]; 
		for (int i = 0; i < children.size(); i++) {
			if (strides[i + n] == null) return -1;
			// The child's own offset is used as the position in this index's stride table for that
			// child.
			int ref = children.get(i).offsetOf(null);
			if (ref < 0) return -1;
			offset += strides[i + n][ref]; 
		}
		return offset;
	}
	
	@Override
	int accumulate(CubeCursor cursor, int offset) {
		// Returns -1 if any part has no item, or an item outside its list. Otherwise it returns
		// offset + stride times the combined position.
		int wnIndex = 0;
		int n = ids.size();
		for (int i = 0; i < n; i++) {
			if (strides[i] == null) return -1;
			Dimension.DimensionItem item = cached.get(i).resolveItem(cursor);
			if (item == null) return -1;
			int msIndex = item.getPathIndex(1);
			if (msIndex < 0) return -1;
			int chunk = strides[i][msIndex];
			if (chunk < 0) return -1;
			wnIndex += chunk;
		} 
		for (int i = 0; i < children.size(); i++) {
			if (strides[i + n] == null) return -1;
			int msIndex = children.get(i).accumulate(cursor, 0);
			if (msIndex < 0) return -1;
			int chunk = strides[i + n][msIndex];
			if (chunk < 0) return -1;
			wnIndex += chunk;
		}
		return offset + stride * wnIndex;
	}

	@Override
	int accumulateWith(CubeCursor.ItemCursor cursor, int offset) {
		return accumulate(cursor, offset);
	}
	
	@Override
	Dimension.DimensionItem pickItem(Dimension dim, int offset) {
		// Decomposes the position in the same part order used to build strides, least significant
		// first. With sizes 3 and 2, n = 4 gives 4 % 3 = 1 for the first part and 4 / 3 = 1 for
		// the second.
		int n = (offset / stride) % size;
		for (int i = 0; i < cached.size(); i++) {
			if (indexLists[i]== null) return null;
			if (ids.get(i) == dim.getDimId()) return dim.getItemByIndex(indexLists[i].get(n % indexLists[i].size()));
			n = n / indexLists[i].size();
		}
		for (int i = 0; i < children.size(); i++) {
			int index = i + cached.size(); 
			if (indexLists[index]== null) return null;
			Dimension.DimensionItem item = children.get(i).pickItem(dim, indexLists[index].get(n % indexLists[index].size()));
			if (item != null) return item;
			n = n / indexLists[index].size();
		}
		return null;
	}

	@Override
	List<Dimension.DimensionItem> getItems() {
		List result = new ArrayList<>();
		for (int i = 0; i < cached.size(); i++) {
			if (indexLists[i]== null) return result;
			for (int j : indexLists[i]) result.add(cached.get(i).getItemByIndex(j));
		}
		for (int i = 0; i < children.size(); i++) {
			int index = i + cached.size(); 
			if (indexLists[index]== null) return result;
			result.addAll(children.get(i).getItems());
		}
		return result;
	}

	/**
	 * Exposes one id part, at position, as its own pointer. It reads the enclosing index's cached,
	 * offsets and indexLists.
	 */
	public class CompositeMember extends ItemPointer {
		Dimension dimension2;
		int position;

		CompositeMember(Dimension dimension, int position, int stride) {
			super(dimension.getRoot(), 1);
			this.stride = stride;
			dimension2 = dimension;
			this.position = position;
		}

		public CompositeMember copyMember() {
			return new CompositeMember(dimension2, position, stride);
		}

		@Override
		public int accumulate(CubeCursor cursor, int offset) {
			Dimension.DimensionItem item = cached.get(position).resolveItem(cursor);
			if (item == null) return -1;
			int index = item.getPathIndex(1);
			if (index < 0) return -1;
			// After construction, offsets holds zero-based positions, with -1 for absent items.
			return offset + stride*offsets[position][index];
		}
		
		@Override
		public int getValue() {
			return countItems(dimension2);
		}
		
		@Override
	    public Dimension.DimensionItem pickItem(Dimension dim, int offset) {
	    	return dim.getItemByIndex(indexLists[position].get(offset / stride));
	    }

		@Override
		public ItemPointer copy() {
			return copyMember();
		}
	}
	
	List<ItemPointer> expandMembers(Cube context, CompositeIndex baseCube) {
		List<ItemPointer> list = new ArrayList<ItemPointer>();
		// Relinks first so that cached is filled before members are built from it.
		relink(context);
		for (int i = 0; i < cached.size(); i++) {
			Dimension dim = cached.get(i); 
			list.add(new CompositeMember(dim, i, stride));
		}
		
		for (int i = 0; i < children.size(); i++) 
			list.addAll(children.get(i).expandMembers(context, baseCube));
		
		return list;
	}

	@Override
	ItemPointer copy() {
		return copyIndex(); 
	}
}
