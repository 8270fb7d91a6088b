/*
 * Maps combinations of dimension items to captions of a PersistentDimension, read from a
 * tab-separated table, and uses that mapping to send cube cells to store items. The parsing
 * constructor builds a tree of nested maps keyed by item index, one level per non-store column,
 * whose leaves are one MappingEntry per distinct caption. bindStore, or relink, must then run to
 * give each entry its store item index. findIndex walks the same tree with the items a cursor
 * resolves, and accumulate uses a hit to write a slice record through the store and set the
 * cursor's item.
 */
package klaim.cube;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CaptionMapping extends ItemPointer {

	/**
	 * One distinct caption; index stays 0 until bindStore looks the caption up in the store.
	 */
	static class MappingEntry {
		String caption;
		int index;
	}	
	
	transient PersistentDimension store;
	transient List<Dimension> dimensions = new ArrayList<>();
	
	long storeId;
	long[] itemIds;
	
	Map<String, MappingEntry> lookup = new TreeMap<>();	
	Map<Integer, Object> rootIndex = new HashMap<>();
	
	/**
	 * Shares the source's lists and maps rather than copying them, so entries rebound through one
	 * instance are seen by every copy.
	 */
	private CaptionMapping(CaptionMapping source) {
		this.store = source.store;
		this.storeId = source.storeId;
		this.dimensions = source.dimensions;
		this.itemIds = source.itemIds;		
		this.lookup = source.lookup;
		this.rootIndex = source.rootIndex;			
	}

	//parse a tab-separated table with a header line
	@SuppressWarnings("unchecked")
	public CaptionMapping(Cube cube, String data, PersistentDimension store) {
		this.store = store;		
		this.storeId = store.getDimId();
		
		int storeIdx = -1;
		Map<Dimension, Integer> idxMap = new HashMap<>();
		
		// Rows are split on CRLF; the first row is the header and every later row is data.
		String[] lines = data.split("\r\n");
		// Every column except the store column must name a model dimension; these become the tree
		// levels in header order.
		String[] header = lines[0].split("\t");		
		//find dimensions by column names, find store column
		for (int i = 0; i < header.length; i++) {
			if (header[i].equals(store.caption)) {
				storeIdx = i;
			} else {
				Dimension item = cube.model.findItemByName(header[i]);
				if (item == null) throw new RuntimeException("Не найдено измерение " + header[i]); 				
				dimensions.add(item);
				idxMap.put(item, i);
			}			
		}
		if (storeIdx < 0) throw new RuntimeException("Не указан комментарий");
		
		itemIds = new long[dimensions.size()];
		for (int i = 0; i < dimensions.size(); i++)
			itemIds[i] = dimensions.get(i).dimId;
		
		// Example with columns A, store, B: a row whose A item has index 3 and B item index 7
		// stores rootIndex{3:{7:entry}}. A later row with the same A and B items replaces that
		// leaf.
		for (int i = 1; i < lines.length; i++) {
		     String[] temp = lines[i].split("\t");
		     
		     MappingEntry entry = lookup.get(temp[storeIdx]);
		     // Rows repeating a caption reuse its entry.
		     if (entry == null) {
		    	 entry = new MappingEntry();
		    	 entry.caption = temp[storeIdx];
		    	 lookup.put(entry.caption, entry);
		     }		     				     	 
		     
		     Map idx = this.rootIndex;
		     for (int j = 0; j < dimensions.size(); j++) {
		    	 Dimension item = dimensions.get(j);
		    	 Dimension.DimensionItem found = item.findItemByCaption(temp[idxMap.get(item)]);
		    	 if (found == null) throw new RuntimeException("Не найден элемент " + temp[idxMap.get(item)] + " в измерении " + item.caption);
		    	 int k = found.index;
		    	 if (j == dimensions.size() - 1) {
		    		 idx.put(k, entry);
		    	 } else {
		    		Map idx2 = (Map)idx.get(k);
		    		if (idx2 == null) {
		    			idx2 = new HashMap<>();
		    			idx.put(k, idx2);
		    		}
					idx = idx2;		    		
		    	 }					
		     }		     
		}		
	}
	
	/**
	 * Captions missing from the store are added through getItemWithLog, which also appends them to
	 * the store file; the writer is closed on both the normal and the failing path.
	 */
	public void bindStore(PersistentDimension store, Cube cube) { 		
		//fill entries
		for (MappingEntry entry: lookup.values()) {
			Dimension.DimensionItem item = store.findItemByCaption(entry.caption);
			if (item == null) {
				try {
					item = store.getItemWithLog(entry.caption, cube);
				} catch (IOException ex) {
					store.closeWriter();
					throw new RuntimeException(ex);
				}
			}
			entry.index = item.index;
		}
		store.closeWriter();
		// Recomputed once, after all new items are added.
		store.getRoot().computeCoefficients(null);		
	}	
	
	@Override
	boolean matchesId(long id) {
		for (long id2: itemIds) {
			if (id2 == id) return true;
		}
		return false;
	}

	@Override
	ItemPointer copy() {		
		return copyMapping();
	}
	
	CaptionMapping copyMapping() {
		return new CaptionMapping(this);
	}
		
	
	@Override
	void relink(Cube cube) {		
		// dimensions and store are rebuilt from the saved ids only when the list is missing;
		// binding runs either way.
		if (dimensions == null) {
			dimensions = new ArrayList<>();
			for (int i = 0; i < itemIds.length; i++) {
				dimensions.add(cube.model.getItemById(itemIds[i]));				
			}
			
			store = (PersistentDimension)cube.model.getItemById(storeId);			
		}
		bindStore(store, cube);
	}	
	
	@Override
	public int getValue() {
		return 1;
	}

	@Override
	int accumulate(CubeCursor cursor, int offset) {
		// Passes the offset through unchanged when the cursor's items lead to a mapped caption,
		// else gives -1.
		return (findIndex(cursor) >= 0) ? offset : -1;		
	}
	
	@Override
	public int offsetOf(Dimension.DimensionItem item) {		
		return -1;
	}	

	 
	@Override
	Dimension.DimensionItem pickItem(Dimension dim, int offset) {
		return null;
	}	
	
	/**
	 * Returns the bound store index of the leaf reached by the cursor's items, or -1 when some
	 * level has no branch; with no dimensions the loop is skipped and -1 results.
	 */
	private int findIndex(CubeCursor cursor) {
		Map idx = this.rootIndex;
		for (int j = 0; j < dimensions.size(); j++) {
	    	 Dimension item = dimensions.get(j);
	    	 int k = item.resolveItem(cursor).index;
	    	 if (j == dimensions.size() - 1) {
	    		 MappingEntry entry = (MappingEntry)idx.get(k);
	    		 if (entry != null) return entry.index;
	    		 else return -1;	    		 
	    	 } else {
	    		 idx = (Map)idx.get(k);
	    		 if (idx == null) return -1;
	    	 }					
	     }
		
		return -1;		
	}
	
	 
	
	
	/**
	 * On a match, records the key-to-index pair in slice file i of the store, then points the
	 * source at that store item; nothing happens when no caption maps.
	 */
	public void accumulate(CubeCursor.ItemCursor cursor, int i) {
		int idx = findIndex(cursor);
		
		if (idx >= 0) {
			Dimension.KeyPeriodItem item = (Dimension.KeyPeriodItem)store.getItemByIndex(idx);
			try {				
				store.storeSlice(cursor, i, item);
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			}			
		
			cursor.source.setItem(item);
		}				
	}	

}
