package klaim.cube;

/**
 * Ключ читаемого факта: элементы ключевых и параметрических измерений, период и значения переменных.
 */
public class Accumulator {
	/**
	 * Arrays are sized from the cube's model: keys and parameters are indexed by a dimension's
	 * slot, values by a variable's valueIndex.
	 */
	final Cube cube;
	Dimension.DimensionItem[] keys;
	Dimension.DimensionItem[] parameters;
	Dimension.BitmaskItem position;
	Dimension.DimensionItem item;
	double[] values;

	Accumulator(Cube cube) {
		this.cube = cube;
		CubeModel model = cube.model;
		keys = new Dimension.DimensionItem[model.keyDimensions.size()];
		parameters = new Dimension.DimensionItem[model.parameterDimensions.size()];
		values = new double[model.variables.size()];
	}

	public Cube getCube() {
		return cube;
	}

	// элемент ключевого или параметрического измерения читаемого факта
	public Dimension.DimensionItem resolve(Dimension dim) {
		// Dimensions that are neither key nor parameter are not stored per fact, so they resolve
		// to their root item.
		if (dim instanceof KeyDimension)
			return keys[dim.getSlot()];
		if (dim instanceof ParameterDimension)
			return parameters[dim.getSlot()];
		return dim.getRoot();
	}

	// период факта
	public Dimension.BitmaskItem getItem() {
		return position;
	}

	/**
	 * Any BitmaskItem becomes the period whatever its dimension; other items go to parameters or,
	 * failing that, to keys.
	 */
	public void select(Dimension.DimensionItem item) {
		if (item instanceof Dimension.BitmaskItem)
			position = (Dimension.BitmaskItem) item;
		else if (item.getDimension() instanceof ParameterDimension)
			parameters[item.getDimension().getSlot()] = item;
		else
			keys[item.getDimension().getSlot()] = item;
	}

	public void prepare(Dimension.BitmaskItem period) {
		position = period;
	}

	public Dimension.BitmaskItem getPosition() {
		return position;
	}

	/**
	 * True once a period has been set by select, prepare or readFact.
	 */
	public boolean hasData() {
		return position != null;
	}

	public double valueAt(Variable v, int period) {
		return values[v.valueIndex];
	}

	public void put(Variable v, double value) {
		values[v.valueIndex] = value;
	}

	public void setItem(Dimension.DimensionItem item) {
		this.item = item;
	}
}
