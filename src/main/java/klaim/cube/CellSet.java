package klaim.cube;

import java.util.List;

/**
 * Набор ячеек куба по заданным измерениям (стартовый срез).
 */
public class CellSet {
	final Cube cube;
	final List<Dimension> dimensions;

	/**
	 * The dimension list is kept as given, so later changes to it change isDirect.
	 */
	CellSet(Cube cube, List<Dimension> dimensions) {
		this.cube = cube;
		this.dimensions = dimensions;
	}

	// измерение входит в набор напрямую
	boolean isDirect(Dimension dimension) {
		return dimensions.contains(dimension);
	}

	Dimension.DimensionItem getItem(Index source, Dimension dimension) {
		return source.resolve(dimension);
	}

	double getValue(Index source, Variable v) {
		// Reads the source's value array directly by the variable's valueIndex.
		return source.values[v.valueIndex];
	}

	long[][] cellsFor(Index source, CubeMeasure measure) {
		return new long[0][];
	}
}
