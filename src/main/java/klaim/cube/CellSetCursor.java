package klaim.cube;

class CellSetCursor extends CubeCursor.ItemCursor {
	final CellSet cellSet;

	CellSetCursor(CellSet cellSet2, Accumulator acc) {
		super(acc);
		this.cellSet = cellSet2;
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
