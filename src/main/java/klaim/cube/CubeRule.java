/*
 * Abstract rule that decides whether a fact cursor matches at a given offset and slice, and
 * computes a variable's value there. The helper methods probe neighbouring positions one slice
 * deeper. RuleFactory holds one dimension item and builds rules for a query.
 */
package klaim.cube;

public abstract class CubeRule {
	public abstract boolean matches(CubeCursor.FactCursor source, int offset, int slice);
	public abstract double valueAt(Evaluable variable, CubeCursor.FactCursor source, int offset, int slice);
	
	/**
	 * True only if every position offset+index is accepted at slice+1. An empty index list gives
	 * true.
	 */
	public boolean matchesAll(CubeCursor.FactCursor source, int offset, int slice, int ... indices) {
		for (int val: indices)
			if (!source.accepts(offset + val, slice + 1))
				return false;
		return true;
	}
	
	public double valueAtOffset(int offset, Evaluable variable, CubeCursor.FactCursor source, int index, int slice) {
		// This moves the shared cursor temporarily. Afterwards it is set back to 0, not to its
		// previous offset.
		source.offset = offset + index;
		double val = source.valueFor(variable, offset, slice + 1);
		source.offset = 0;							
		return val;
	}
	
	public static abstract class RuleFactory {
		Dimension.DimensionItem item;
		
		public abstract CubeRule create(CubeQuery fact);
		
		/**
		 * Positive when item2 comes later than this factory's item in the query. For example,
		 * indexOf values 5 and 2 give 3.
		 */
		public int compare(CubeQuery fact, Dimension.DimensionItem item2) {			
			return fact.indexOf(item2) - fact.indexOf(item);			
		}
		
		public boolean matchesItem(CubeCursor cursor) {
			return cursor.getItem(item.getDimension()) == this.item;			
		}
	}
}
