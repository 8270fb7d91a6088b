package klaim.cube;

import klaim.cube.loaders.DimensionLoader;

public class KeyDimension<ThisBaseKeyItem extends Dimension.PeriodicItem> extends CompositeDimension {

	int index5 = -1;

	KeyDimension(CubeModel model, String caption, Class<ThisBaseKeyItem> type, DimensionLoader loader) {
		super(model, caption, type, loader, false);
		this.index5 = model.keyDimensions.size();
		model.keyDimensions.add(this);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public int getItemCount() {
		return index5;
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
