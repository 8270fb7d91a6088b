/*
 * Copies the filled slices of a query into compact in-memory arrays so later queries over the same
 * dimensions can read items and variable values from them. The constructor gives each cached
 * dimension a 1-based column, gives sub- and child dimensions a negative link to their cached
 * parent, and fills index and value arrays chunk by chunk while clearing the query's slots.
 * isCached checks that a new query only touches mapped dimensions and builds, once, the
 * column-to-dimension table that getItemAt needs for linked dimensions. Cursors from createCursor
 * read through getItemAt and getValueAt using an Index's chunk and offsets.
 */
package klaim.cube;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CubeCache extends Cube {
	private static final Logger log = LoggerFactory.getLogger(CubeCache.class);
		
	String name;	
	int sliceCount;	
	int slicesPerChunk;
	int valueSize;
	int longSize;
	
		
	/**
	 * Number of cached columns, one per distinct dimension collected in the constructor.
	 */
	int cubeDims; //число осей	
	
	/**
	 * Per chunk, slice-major item indices: cubeDims entries per slice.
	 */
	int[][] indexCache; 
	/**
	 * Per chunk, variable values: valueSize entries per slice, placed at each variable's
	 * valueIndex.
	 */
	double[][] valueCache;		
	long[][][] longCache; 
	
	/**
	 * Indexed by dimId: a positive value is a 1-based column, a negative value is -(parent dimId +
	 * 1) of the cached dimension to resolve through, and Integer.MIN_VALUE means not cached.
	 */
	int[] dimIndex;
	/**
	 * Column-to-dimension table, filled lazily by isCached.
	 */
	transient volatile Dimension[] filterDims;
	
	
	CubeCache(Cube source, CubeQuery query) {
		super(source);
		name = query.name;
		
		sliceCount = 0;
		for (int i = 0; query.slots != null && i < query.slots.length; i++) {
			if (query.slots[i] != null)
				sliceCount++;
		}
		
		valueSize = model.variables.size();
		longSize = model.measures.size();
		
		dimIndex = new int[model.getItems().size()];
		Set<Dimension> dims = new HashSet<Dimension>();
				
		Arrays.fill(dimIndex, Integer.MIN_VALUE);
				
		// Dimensions touched by pointers, extra pointers or composite indexes become the cached
		// columns; the set drops duplicates.
		for (ItemPointer item: query.pointers) {
			dims.add(item.dimension);
		}		
		for (ItemPointer item: query.extraPointers) {
			dims.add(item.dimension);
		}
		for(CompositeIndex index: query.indexes) {
			for(Dimension dim: model.getItems()) {
				if (index.matchesId(dim.getDimId()))
					dims.add(dim);
			}			
		}
		this.cubeDims = dims.size();
		
		int cdIndex = 1;
		
		// child dimensions get a negative reference to the cached dimension they belong to
		for (Dimension dim: dims) {
			// Columns follow the set's iteration order; the fill loop below iterates the same set,
			// so each dimension writes to its own column.
			dimIndex[(int)dim.dimId] = cdIndex;			
			if (dim instanceof SubDimension) {
				// Example: a sub-dimension under a cached dimension with dimId 5 gets -6, which
				// getItemAt turns back into 5.
				assignIndices(((SubDimension) dim).getSubDimensions(), -((int)dim.dimId + 1));
			} else if (dim instanceof CompositeDimension) {
				for (Dimension subdim: (List<Dimension>) ((CompositeDimension) dim).getChildren()) {
					dimIndex[(int)subdim.dimId] = -((int)dim.dimId + 1);
				}
			}
			cdIndex++;
		}		
		
		// This sizing keeps the chunk count within slotCount: with 10 slices and 4 slots, chunks
		// hold 3 slices and 4 chunks are used, the last holding 1.
		this.slicesPerChunk = sliceCount / source.slotCount + 1;
		indexCache = new int[source.slotCount][];
		valueCache = new double[source.slotCount][];		
		longCache = new long[source.slotCount][][];
		
		log.info("cached slice size: " + query.getSliceSize());
		log.info("cached cube size: " + (sliceCount * 4 + sliceCount * 8));		
		
		int sliceIndex = 0;
		int currentChunk = -1;
		CubeCursor.FactCursor cursor = new CubeCursor.FactCursor(query);
		for (int i = 0; query.slots != null && i < query.slots.length; i++) {			
			if (query.slots[i] == null) continue;
			
			// A new chunk starts every slicesPerChunk slices, and sliceIndex restarts at 0 inside
			// it.
			if (sliceIndex % slicesPerChunk == 0) {
				currentChunk++;
				sliceIndex = 0;
				indexCache[currentChunk] = new int[slicesPerChunk * cubeDims];				
				valueCache[currentChunk] = new double[slicesPerChunk * valueSize];				
				longCache[currentChunk] = new long[slicesPerChunk * longSize][];				
			}			
			
			int indexOffset = sliceIndex * cubeDims;
			int valueOffset = sliceIndex * valueSize;			
			int longOffset = sliceIndex * longSize;
			
			cursor.setCurIndex(i);
			for (Dimension dim: dims) {																												
				indexCache[currentChunk][indexOffset + dimIndex[(int)dim.dimId] - 1]
						= cursor.getItem(dim).index;	
			}

			for (Variable v: model.variables) {										 
				valueCache[currentChunk][valueOffset + v.valueIndex] = v.evaluate(cursor);
			}
			// Releases each source slot once copied, so building the cache consumes the query's
			// slots.
			query.slots[i] = null; //сокращайте фрагменты кэша!!
			
			sliceIndex++;			
		}
	}
	
	/**
	 * Gives every nested sub-dimension, at any depth, the same negative link.
	 */
	void assignIndices(List<SubDimension> subdims, int baseIndex) {
		if (subdims == null) return;
		
		for (SubDimension subdim: subdims) {
			dimIndex[(int)subdim.dimId] = baseIndex;			
			assignIndices(subdim.getSubDimensions(), baseIndex);			
		}
	}
	
	boolean isCached(CubeQuery query) {		
		
		for (ItemPointer item: query.pointers) {
			Dimension dim = item.dimension;
			if (dim == null) continue;
			if (dim instanceof ItemDimension) dim = ((ItemDimension<?>)dim).getDimension();
			if (dim.dimId >= dimIndex.length) return false;
			// Each pointer is relinked to this cache before its column is checked, even if a later
			// check returns false.
			item.relink(this);
			if (dimIndex[(int)dim.dimId] == Integer.MIN_VALUE) return false;
		}
		
		for (ItemPointer item: query.extraPointers) {
			Dimension dim = item.dimension;
			if (dim == null) continue;
			if (dim instanceof ItemDimension) dim = ((ItemDimension<?>)dim).getDimension();
			if (dim.dimId >= dimIndex.length) return false;
			item.relink(this);
			if (dimIndex[(int)dim.dimId] == Integer.MIN_VALUE) return false;
		}		

		// Every model dimension matched by a query index must be cached as well.
		for(CompositeIndex index: query.indexes) {
			for(Dimension dim: model.itemsById.values()) {
				if (index.matchesId(dim.getDimId())) {
					if (dim instanceof ItemDimension) dim = ((ItemDimension<?>)dim).getDimension();
					if (dim.dimId >= dimIndex.length) return false;
					if (dimIndex[(int)dim.dimId] == Integer.MIN_VALUE) return false;
				}				
			}			
		}
		
		// build the cache column to dimension table once
		if (filterDims == null) {			
			// Double-checked locking: the volatile field is tested outside and again inside the
			// lock.
			synchronized(this) {
				if (filterDims == null) {
					// published only once filled: another thread never sees empty columns
					Dimension[] dims = new Dimension[this.cubeDims];
					for (Dimension dim: model.itemsById.values()) {						
						if (dim.dimId >= dimIndex.length) continue;						
						// Only positive entries own a column; negative links and Integer.MIN_VALUE
						// are skipped.
						if (dimIndex[(int)dim.dimId] <= 0) continue;
						dims[dimIndex[(int)dim.dimId] - 1] = dim;
					}
					filterDims = dims;
					
					System.out.println("=============cache cube stucture:================");
 					for (int i = 0; i < dimIndex.length; i++) {
 						System.out.print("cd:" + i + ", cdIndex:" + dimIndex[i]);
 						if (dimIndex[i] < 0) {
 							for (Dimension d: model.itemsById.values()) {
 								if (d.dimId == i) {
 									System.out.print(", cdDim:" + d.name);
 									break;
 								}
 							}
 						} else {
 							System.out.print(", cdDim:" + filterDims[dimIndex[i] - 1].name);
 						}
						System.out.println();
					}
					System.out.println("------------------------------------------------");
 					for (int i = 0; i < filterDims.length; i++) {
 						System.out.println("cd:" + i + ", cdDim:" + filterDims[i].name);
 					}
    				System.out.println("================================================");
				}
			}
		}
				
		return true;		
	}
	
	@Override
	public CubeCursor.ItemCursor createCursor(final Accumulator source) {
		// The source must be an Index, since both overrides cast it.
		return new CubeCursor.ItemCursor(source) {
			@Override
			public Dimension.DimensionItem getItem(Dimension dim) {				
				return CubeCache.this.getItemAt((Index) source, dim);
			}

			@Override
			public double compute(Variable v) {				
				return CubeCache.this.getValueAt((Index) source, v);
			}
		};
	}	

	@Override
	int size() {
		return sliceCount;
	}
	
	/**
	 * Maps an offset onto one of slotCount positions.
	 */
	int wrapIndex(int offset) {		
		return offset % slotCount;
	}


	/**
	 * source.thread selects the chunk and source.position is the slice's base in indexCache. A
	 * column entry is read directly; a negative link reads the parent's item, climbs to its top
	 * ancestor and returns that ancestor's linked item in dim, which needs filterDims built by
	 * isCached.
	 */
	public Dimension.DimensionItem getItemAt(Index source, Dimension dim) {		
		int cdIndex = dimIndex[(int)dim.dimId];						
		if (cdIndex > 0) {
			try {
				return dim.getItemByIndex(indexCache[source.thread][source.position + cdIndex - 1]);
			} catch(Exception ex) {
				System.out.println("Error in :" + getName());  
				System.out.println("dim:" + dim);
				System.out.println("dimId:" + dim.dimId);
				System.out.println("dimIndex:" + cdIndex);
				System.out.println("fact.curIndex:" + source.position); 
				System.out.println("indices:" + indexCache[source.thread][source.position + cdIndex - 1]);
				throw new RuntimeException(ex);
			}
		} else {
			Dimension.DimensionItem item = null;
			Dimension.DimensionItem parent = null;
			Dimension linkDim = null;
			try {
				// -cdIndex - 1 recovers the parent dimId, whose entry is the parent's column.
				cdIndex = dimIndex[- cdIndex - 1];							
				linkDim = filterDims[cdIndex - 1];					
				if (linkDim == null) throw new Exception("cannot find filter dimension");
				
				int[] indices = indexCache[source.thread];
				if (indices == null) throw new Exception("cannot find indices for thread " + source.thread);
				
				item = linkDim.getItemByIndex(indices[source.position + cdIndex - 1]);
				if (item == null) throw new Exception("cannot find item by index:" + indices[source.position + cdIndex - 1]);
				
				parent = item.getTopAncestor();
				if (parent == null) throw new Exception("cannot get base item");

				return parent.getLinkedItem(dim);			
			} catch(Exception ex) {	
				// Locking on the cache keeps dumps from concurrent failures from interleaving
				// before the wrapped exception is thrown.
				synchronized (this) {
					System.out.println("#################################################");
					for (int i = 0; i < filterDims.length; i++) {						
						System.out.println("cd:" + i + ", cdDim:" + filterDims[i].name);
					}
    				System.out.println("################################################");
					System.out.println(ex.getMessage());			
    				System.out.println("Error # 2 in :" + getName());  
    				System.out.println("dim:" + dim);
    				System.out.println("dimId:" + dim.dimId);
    				System.out.println("dimIndex:" + cdIndex);    				
    				System.out.println("fact.curIndex:" + source.position);
    				System.out.println("filterDimension:" + linkDim);
    				System.out.println("itemByIndex:" + item);
    				System.out.println("baseItem:" + parent);    				
    				System.out.println("indices:" + indexCache[source.thread][source.position + cdIndex - 1]);
    				throw new RuntimeException(ex);					
				}
			}			
		}				
	}	
		
	public double getValueAt(Index source, Variable var) {
		// source.offset is the slice's base in valueCache.
		return valueCache[source.thread][source.offset + var.valueIndex];
	}

	@Override
	public String getName() {
		return name;
	}			

		
}
