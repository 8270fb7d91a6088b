/*
 * Composite dimension registered among the model's parameter dimensions, with its slot equal to
 * its position in that list. Items are resolved from the accumulator, and lwb and mask size a bit
 * field for the item count.
 */
package klaim.cube;

import klaim.cube.loaders.DimensionLoader;

public class ParameterDimension<ThisBaseParameterItem extends Dimension.KeyPeriodItem> extends CompositeDimension {

	int slot = -1;
	boolean multiValued = false;

	ParameterDimension(CubeModel model, String caption, Class<ThisBaseParameterItem> type, DimensionLoader loader) {
		super(model, caption, type, loader, true);
		this.slot = model.parameterDimensions.size();
		model.parameterDimensions.add(this);
	}

	@Override
	public int getSlot() {
		return slot;
	}

	public boolean isMultiValued() {
		return multiValued;
	}

	public void accept(Accumulator acc, ThisBaseParameterItem item) {
		acc.select(item);
	}

	@SuppressWarnings("unchecked")
	public ThisBaseParameterItem lookupParameter(Accumulator acc) {
		return (ThisBaseParameterItem) acc.resolve(this);
	}

	/**
	 * Returns the smallest width of at least 1 bit that can hold the item count. For example, 5
	 * items give 3 bits, while 0, 1 or 2 items give 1 bit.
	 */
	int lwb() {
		int l = 1;
		while ((1 << l) < this.getItems().size())
			l++;
		return l;
	}

	int mask() {
		int l = lwb();
		// With a width of 3 bits the mask is 7.
		return (1 << l) - 1;
	}

	@Override
	public Dimension.DimensionItem createItem(Accumulator acc) {
		return lookupParameter(acc);
	}
}
