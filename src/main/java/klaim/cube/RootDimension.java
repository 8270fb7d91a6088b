/*
 * A root dimension that takes the model's next key as its id, reports slot -1 and creates no items
 * from accumulator keys.
 */
package klaim.cube;

import klaim.cube.loaders.DimensionLoader;

public class RootDimension extends Dimension {
	
	public RootDimension(CubeModel model, String name, DimensionLoader loader) {
		super(model, model.nextKey++, name, DimensionItem.class, loader, false, false, false, false, false, true);
	}

	@Override
	public int getSlot() {
		return -1;
	}

	@Override
	public Dimension getDimension() {
		return this;
	}

	@Override
	public DimensionItem createItem(Accumulator key) {
		return null;
	}
}
