package klaim.cube;

import java.util.List;

/**
 * Составной индекс, детализирующий ячейку по измерениям срезов.
 */
class ExplodeFilter extends CompositeIndex {

	ExplodeFilter(CubeModel model, List<CubeQuery> dimensions) {
		super(model, dimensions);
	}

	// значение ячейки, детализированной по измерению dimension, или null, если индекс его не содержит
	CellValue explode(Cube source, CubeQuery query, Dimension dimension, long[] bits, Parameter parameter, int scale) {
		return findCell(source, query, dimension, bits, parameter, scale);
	}
}
