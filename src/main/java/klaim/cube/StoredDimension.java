/*
 * A dimension whose item is looked up from stored tables, keyed on the items that several base
 * dimensions resolve for a cursor. init turns the stored base ids into Dimension objects through
 * the model, and it must run before getItem or getAllBaseDimensions. getItem adds up per-base
 * offsets to find a cell, then maps that cell to an item index, falling back to the total. The
 * three index methods rewrite cell entries, using the sign of an entry as a mark.
 */
package klaim.cube;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import klaim.cube.loaders.DimensionLoader;
import klaim.cube.loaders.TreeDimensionLoader;

class StoredDimension implements Dimension.DimensionHandle {
	/**
	 * Transient, so captions are not serialized with the rest of the dimension.
	 */
	transient List<String> captions;
	
	String name;	
	String description;
	List<String> loaderNames;
	Map<String, Map> loaderParams;
	
	List<Long> baseIds;	
	/**
	 * One row per base dimension, indexed by item index. A negative entry means that item is not
	 * mapped.
	 */
	int[][] indexTable;
	/**
	 * Positive entries are item indices. Zero or negative entries resolve to the total.
	 */
	int[] cellIndex;
	
	boolean parametric;
	
	boolean storeCaption;
	
	transient Dimension[] baseDims;
		
	StoredDimension(List<String> captions, String name, String description, List<String> loaderNames, Map<String, Map> loaderParams, List<Long> baseIds, int[][] indexTable, int[] cellIndex, boolean parametric, boolean storeCaption) {
		this.captions = captions;
		
		this.name = name;
		this.description = description;				
		this.loaderNames = loaderNames;
		this.loaderParams = loaderParams;
		
		this.baseIds = baseIds;		
		this.indexTable = indexTable;		
		this.cellIndex = cellIndex;
		
		this.parametric = parametric;
		
		this.storeCaption = storeCaption;
	}	
		
	public String getName() {
		return name;
	}

	public String getDescription() {		
		return description;
	}
	
	public boolean isParametric() {
		return parametric;
	}

	@Override
	public DimensionLoader getDimensionLoader() {	
		return new TreeDimensionLoader(loaderNames, loaderParams);
	}

	/**
	 * baseDims is transient, so it has to be rebuilt from baseIds after loading.
	 */
	public void init(CubeModel model) {
		this.baseDims = new Dimension[baseIds.size()];		
		for (int i = 0; i < baseIds.size(); i++)
			baseDims[i] = model.getItemById(baseIds.get(i));
	}	
		
	public Object getItem(Dimension dim, CubeCursor cursor) {
		int index = 0;
		for (int i = 0; i < baseDims.length; i++) {
			Dimension.DimensionItem baseItem = baseDims[i].resolveItem(cursor);
			if (baseItem == null) return dim.getTotal();							
			
			// Example with two bases: row entries 2 and 3 give cell 5, and cellIndex[5] = 4
			// returns item 4.
			int j = indexTable[i][baseItem.index];			
			if (j < 0) return dim.getTotal(); //нет в отображении
			
			index += j;
		}
		int k = cellIndex[index];
		if (k <= 0) {
			return dim.getTotal();
		}
		else return dim.getItemByIndex(k);
	}
	
	public boolean storeCaption() {
		return storeCaption;
	}
	
	public void replaceIndex(int oldIndex, int newIndex) {
		for (int i = 0; i < cellIndex.length; i++) {
			// Replaced cells are stored negated, so later calls cannot match them again.
			// negateIndices then flips every sign, turning marked cells into newIndex and leaving
			// unmarked ones non-positive, which resolves them to the total.
			if (cellIndex[i] == oldIndex) cellIndex[i] = -newIndex;
		}		
	}
	
	public void negateIndices() {
		for (int i = 0; i < cellIndex.length; i++) {
			 cellIndex[i] = -cellIndex[i];			
		}
	}
	
	public void resetIndex(int oldIndex) {
		for (int i = 0; i < cellIndex.length; i++) {
			// Only cells marked by replaceIndex with this value are cleared, which makes them
			// resolve to the total.
			if (cellIndex[i] ==  -oldIndex) cellIndex[i] = 0;
		}
	}
	

	@Override
	public Dimension getBaseDimension() {		
		return null;
	}
	
	public List<Dimension> getAllBaseDimensions() {
		// A fixed-size list backed by baseDims. It fails if init has not been called.
		return Arrays.asList(baseDims);
	}	
}
