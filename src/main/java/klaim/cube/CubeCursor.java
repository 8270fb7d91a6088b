/*
 * Cursors that report the item of each dimension at a point and compute variables there. compute
 * aggregates through the variable's aggregator when a CellCursor is attached and otherwise asks
 * the subclass. ItemCursor forwards everything to an Accumulator; FactCursor walks a query's slots
 * by index, takes items from the query's pointers, and applies per-slice rules made from linked
 * pointer items.
 */
package klaim.cube;

import java.util.ArrayList;
import java.util.List;

import klaim.cube.Dimension.BitmaskItem;
import klaim.cube.Dimension.DimensionItem;

public abstract class CubeCursor {
	CellCursor data;
	int dataIndex;
		
	abstract void prepare(BitmaskItem point);	
	
	abstract Dimension.BitmaskItem getPosition();
	public abstract Dimension.DimensionItem getItem(Dimension dim);
	abstract boolean hasData();
	
	abstract double computeValue(Variable var);	
		
	public double compute(Variable var) {
		if (data == null) 
			return computeValue(var);
		else 
			return var.aggregator.aggregate(this, data, var);
	}	
	
	/**
	 * A fixed point has data if any child has; children are prepared in turn and the first hit
	 * stops the scan, leaving the cursor on that child. A fixed point without children gives
	 * false.
	 */
	public boolean hasData(BitmaskItem point) 
	{		
		if (point.fixed) {			
			for (BitmaskItem child: (List<BitmaskItem>) point.getChildren()) {
				prepare(child);
				if (hasData()) return true;				
			}
			return false;
		} else {
			prepare(point);
			return hasData();
		}
	}
	
	public static class ItemCursor extends CubeCursor {
		Accumulator source;
		
		ItemCursor(Accumulator source) {this.source = source;}
		
		@Override
		void prepare(BitmaskItem point) {
			source.prepare(point);			
		}

		@Override
		Dimension.BitmaskItem getPosition() {
			return source.getPosition();			
		}

		@Override
		boolean hasData() {
			return source.hasData();			
		}

		@Override
		double computeValue(Variable var) {
			return var.getValue(this);			
		}

		@Override
		public DimensionItem getItem(Dimension dim) {			
			return dim.createItem(source);
		}
	}
	
	public static class FactCursor extends CubeCursor {
		CubeQuery query;
		
		private int curIndex;
		BitmaskItem position;
		
		int[] indices;
		int offset;
		
		List<CubeRule> filters;
		
		FactCursor(CubeQuery query) {
			this.query = query;
						
			// Rules are appended in pointer order, then extra-pointer order, so a slice number
			// selects the rule at that list position.
			for (ItemPointer pointer: query.pointers) {
				for (Dimension.DimensionItem item: pointer.getItems()) {
					if (item.link != null) {
						if (this.filters == null) filters = new ArrayList<CubeRule>();
						filters.add(item.link.create(query));						
					}
				}
			}

			for (ItemPointer pointer: query.extraPointers) {
				for (Dimension.DimensionItem item: pointer.getItems()) {
					if (item.link != null) {						
						if (this.filters == null) this.filters = new ArrayList<CubeRule>();
						this.filters.add(item.link.create(query));						
					}
				}
			}			
		}
		
		@Override
		void prepare(BitmaskItem point) {
			position = point;
		}

		@Override
		BitmaskItem getPosition() {
			return position;
		}

		@Override
		boolean hasData() {
			return true;
		} 			
		
		/**
		 * A slice beyond the rule list, or a cursor with no rules, uses the variable's plain value
		 * here and, in accepts, whether the slot at offset is filled.
		 */
		public double valueFor(Evaluable variable, int offset, int slice) {
			if (filters != null && slice < filters.size()) {
				return filters.get(slice).valueAt(variable, this, offset, slice);			
			} else {
				return variable.get(this);
			}			
		}
		
		public boolean accepts(int offset, int slice) {
			if (filters != null && slice < filters.size()) {
				return filters.get(slice).matches(this, offset, slice);
			} else {
				return query.slots[offset] != null;
			}						
		}
		
		@Override		
		double computeValue(Variable var) {			
			return var.evaluate(this);
		}
	
		void setCurIndex(int index) {
			this.curIndex = index;
		}
		
		/**
		 * Adds the offset to the current slot index.
		 */
		int getIndex() {
			return this.curIndex + this.offset;
		}
		
		/**
		 * Pointers are searched before extra pointers. A pointer whose depth differs from its slot
		 * wins at once; among the others the last match in the list is kept. With no match, the
		 * cursor's position is used if it belongs to dim, otherwise dim's root.
		 */
		@Override
		public DimensionItem getItem(Dimension dim) {			
			DimensionItem result = null;
			
			for (ItemPointer pointer: query.pointers) {
				DimensionItem item = pointer.pickItem(dim, curIndex);
				if (item != null) {
					if (pointer.depth != pointer.slot) {
						return item;
					} else {
						result = item;
					}
				}
			}
			
			
			if (result != null) {
				return result;
			}
			
			for (ItemPointer pointer: query.extraPointers) {
				DimensionItem item = pointer.pickItem(dim, curIndex);
				if (item != null) {
					if (pointer.depth != pointer.slot) {
						return item;
					} else {
						result = item;
					}
				}
			}
			
			if (result != null) {
				return result;
			}
			
			if (position != null && position.getOwnerDimension() == dim) {				
				return position;
			} else {
				return dim.getRoot();
			}
		}
		
	}
}
