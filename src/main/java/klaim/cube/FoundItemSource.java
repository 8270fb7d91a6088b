package klaim.cube;

import java.util.List;

import klaim.cube.loaders.DelimitedDimensionLoader;
import klaim.cube.loaders.DimensionLoader;

/**
 * One-item dimension whose item "1" matches a cell only when the base item's bit is set in flags.
 * The bit is located by byteIndex and bitMask, the same way CaptionMatchThread writes it.
 * Otherwise no item is returned.
 */
class FoundItemSource implements Dimension.DimensionHandle {
	final String name;
	final Dimension baseDimension;
	final byte[] flags;
	final Cube context;

	FoundItemSource(Cube context, String name, Dimension baseDimension, byte[] flags) {
		super();
		this.context = context;
		this.name = name;
		this.baseDimension = baseDimension;
		this.flags = flags;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return name;
	}

	@Override
	public boolean isParametric() {
		return baseDimension.isParametric() || baseDimension.isPeriodic();
	}

	@Override
	public DimensionLoader getDimensionLoader() {
		// Defines the single item with id "1" that matchItem looks up.
		return new DelimitedDimensionLoader("1:Найдено");
	}

	public Dimension.DimensionItem matchItem(Dimension dimension, CubeCursor cursor) {
		Dimension.DimensionItem item= baseDimension.resolveItem(cursor);
		if (item != null && (flags[item.byteIndex] & item.bitMask) != 0) return dimension.getItemById("1");
		else return null;
	}

	@Override
	public void init(CubeModel model) {}

	@Override
	public boolean storeCaption() {
		return false;
	}

	@Override
	public Dimension getBaseDimension() {
		return baseDimension;
	}

	@Override
	public List<Dimension> getAllBaseDimensions() {
		// Returns null, not an empty list.
		return null;
	}

	@Override
	public Object getItem(Dimension dimension, CubeCursor cursor) {
		return matchItem(dimension, cursor);
	}
}
