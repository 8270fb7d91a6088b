/*
 * Base for dimensions that group other dimensions. It holds the child dimensions and a slot
 * counter that SubDimension uses to number itself, and it links each child's total item into its
 * own total when the root is built.
 */
package klaim.cube;

import java.util.ArrayList;
import java.util.List;

import klaim.cube.loaders.DimensionLoader;

public abstract class CompositeDimension<ThisItem extends Dimension.DimensionItem> extends Dimension<ThisItem> {

	/**
	 * Incremented by each SubDimension registered under this group, so the children get slots 0,
	 * 1, 2 and so on.
	 */
	int slotCount = 0;
	List<Dimension> children = new ArrayList<>();

	CompositeDimension(CubeModel model, String caption, Class<ThisItem> type, DimensionLoader loader, boolean param) {
		// Takes its key from the model's running counter; the other constructor takes a given
		// index instead.
		super(model, model.nextKey++, caption, type, loader, false, true, true, param, false, true);
	}

	CompositeDimension(CubeModel model, int index, String caption, Class<ThisItem> type, DimensionLoader loader, boolean param) {
		super(model, index, caption, type, loader, true, true, true, param, false, true);
	}

	/**
	 * Returns this group dimension.
	 */
	@SuppressWarnings("rawtypes")
	public CompositeDimension getGroup() {
		return this;
	}

	/**
	 * Returns the dimensions grouped under this one.
	 */
	public List<Dimension> getChildren() {
		return children;
	}

	@Override
	protected void initRoot(CubeModel model) {
		super.initRoot(model);
		// load each child's total into this dimension's total
		if (total != null && getChildren() != null) {
			for (Dimension d : getChildren()) {
				total.linkDimension(model, d.total);
			}
		}
	}

	@Override
	public Dimension getDimension() {
		// A group is its own dimension, so items of this dimension report the group itself.
		return getGroup();
	}
}
