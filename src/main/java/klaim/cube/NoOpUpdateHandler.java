package klaim.cube;

import java.util.List;
import java.util.Map;

/**
 * Leaves stored indices unchanged. replaceIndex and negateIndices do nothing here, although
 * ItemDimension calls them on level changes and on load.
 */
class NoOpUpdateHandler extends StoredDimension {
	final Cube cube;

	NoOpUpdateHandler(Cube context, List captions, String dimensionName, String dimensionDescr, List loaderClasses, Map loaderParams,
			List baseDimensionIds, int[][] coordinates, int[] coordinateIndices, boolean parametric, boolean storeCaption) {
		super(captions, dimensionName, dimensionDescr, loaderClasses, loaderParams, baseDimensionIds, coordinates, coordinateIndices, parametric, storeCaption);
		this.cube = context;
	}
	
	@Override
	public void replaceIndex(int oldIndex, int newIndex) {
	}

	@Override
	public void negateIndices() {
	}
}
