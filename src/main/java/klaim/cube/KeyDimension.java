/*
 * Composite dimension that registers itself among the model's key dimensions and resolves its item
 * for a record through the accumulator.
 */
package klaim.cube;

import klaim.cube.loaders.DimensionLoader;

public class KeyDimension<ThisBaseKeyItem extends Dimension.PeriodicItem> extends CompositeDimension {

	int slot = -1;

	KeyDimension(CubeModel model, String caption, Class<ThisBaseKeyItem> type, DimensionLoader loader) {
		super(model, caption, type, loader, false);
		// The slot is read before the add, so the first key dimension gets slot 0.
		this.slot = model.keyDimensions.size();
		model.keyDimensions.add(this);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public int getSlot() {
		return slot;
	}

	@SuppressWarnings("unchecked")
	public ThisBaseKeyItem lookupKey(Accumulator acc) {
		return (ThisBaseKeyItem) acc.resolve(this);
	}

	@Override
	public Dimension.DimensionItem createItem(Accumulator acc) {
		return lookupKey(acc);
	}

}
