package klaim.cube;

/**
 * The source must hold an Index whenever getItem or compute runs.
 */
class CellSetCursor extends CubeCursor.ItemCursor {
	final CellSet cellSet;

	CellSetCursor(CellSet cellSet, Accumulator acc) {
		super(acc);
		this.cellSet = cellSet;
	}

	@Override
	public Dimension.DimensionItem getItem(Dimension dimension) {
		return cellSet.getItem((Index) source, dimension);
	}

	@Override
	public double compute(Variable v) {
		return cellSet.getValue((Index) source, v);
	}
}
