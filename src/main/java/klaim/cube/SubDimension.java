/*
 * Dimension attached to a group, either directly or through another SubDimension. The constructor
 * finds the group, takes the group's next slot and adds itself to the group's children, so the
 * group links its total into the group total. Items are created from the group's item for a record
 * via getLinkedItem.
 */
package klaim.cube;

import java.util.ArrayList;
import java.util.List;

import klaim.cube.loaders.DimensionLoader;

public class SubDimension<ThisItem extends Dimension.DimensionItem> extends Dimension<ThisItem> {

	int slot = -1;
	CompositeDimension group;
	List<SubDimension> children = new ArrayList<>();

	SubDimension(CubeModel model, String caption, Dimension base, Class<ThisItem> type, DimensionLoader loader) {
		super(model, model.nextKey++, caption, type, loader, false, false, true, base.isParametric() || base.isPeriodic(), false, true);
		if (base instanceof CompositeDimension) {
			CompositeDimension gd = (CompositeDimension) base;
			this.group = gd.getGroup();
		} else if (base instanceof AllDimension) {
			AllDimension gd = (AllDimension) base;
			this.group = gd.getGroup();
		} else if (base instanceof SubDimension) {
			// A SubDimension based on another is added to that one's list and shares its group.
			SubDimension gd = (SubDimension) base;
			gd.children.add(this);
			this.group = gd.group;
		} else {
			throw new RuntimeException("Неверное базовое измерение " + base.caption + " в дополнительном измерении " + this.caption);
		}
		// Slots are numbered per group in order of construction.
		slot = this.group.slotCount++;
		this.group.children.add(this);
	}

	@Override
	public int getSlot() {
		return slot;
	}

	/**
	 * Returns the dimensions based on this one.
	 */
	public List<SubDimension> getSubDimensions() {
		return children;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ThisItem getItemByKey(String name) {
		// Keys are matched in lower case.
		Dimension.DimensionItem res = itemsById.get(name.toLowerCase());
		// A dimension without a loader creates missing items on demand, either as date items or
		// under the root; with a loader, an unknown key yields null.
		if (res == null && getLoader() == null) {
			if (hasDateFormat())
				res = addDateItem(name, name);
			else
				res = addItemUnderRoot(name);
		}
		return (ThisItem) res;
	}

	@Override
	public ThisItem createItem(Accumulator acc) {
		return (ThisItem) group.createItem(acc).getLinkedItem(this);
	}

	@Override
	public Dimension getDimension() {
		return this.group;
	}

}
