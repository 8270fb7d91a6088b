/*
 * Plain stored variable. It takes its value index from its position in the model's variable list
 * and defaults its period aggregator to summing. It reads values from a fact row or a per-position
 * row, and it sums item values into a row, skipping NaN.
 */
package klaim.cube;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Variable extends Parameter {

	int valueIndex = -1; // index in fact row
	int absoluteIndex = -1;
	int block = -1;
	int bitOffset = 0;

	/**
	 * Constructor by a given name
	 * 
	 * @param model,
	 *            a cube model
	 * @param name,
	 *            the name of the variable to retrieve in a FactCursor.
	 */
	public Variable(CubeModel model, String name, PeriodDimension.PeriodAggregator aggregator) {
		super(model, name);
		this.valueIndex = model.variables.size();
		model.variables.add(this);
		if (aggregator != null)
			this.aggregator = aggregator;
		else
			this.aggregator = model.period.sumPeriod;
	}

	/**
	 * Registers nothing and leaves valueIndex at -1, so subclasses set their own index.
	 */
	public Variable(CubeModel model, String name) {
		super(model, name);
	}

	void layout(CubeModel model) {
		absoluteIndex = valueIndex;
		// Eight variables share a block at 4 bits each; valueIndex 13 gives block 1 and bitOffset
		// 20.
		block = valueIndex >> 3;
		bitOffset = (valueIndex % 8) * 4;
	}

	@Override
	public double get(CubeCursor cursor) {
		return cursor.compute(this);
	}

	@Override
	public double get(CubeCursor.FactCursor cursor) {
		return cursor.compute(this);
	}

	public void accumulate(CubeCursor.ItemCursor ic, double[] values) {
		double v = ic.compute(this);
		if (Double.isNaN(v))
			return;
		// An unset slot holds NaN, and NaN plus v stays NaN, so the first value is assigned rather
		// than added.
		if (Double.isNaN(values[valueIndex])) {
			values[valueIndex] = v;
		} else {
			values[valueIndex] += v;
		}
	}

	public double evaluateAt(CubeCursor cursor, Dimension.BitmaskItem pos) {
		cursor.prepare(pos);
		return cursor.computeValue(this);
	}

	public double getValue(CubeCursor.ItemCursor ic) {
		return ic.source.valueAt(this, ic.getPosition().bitPosition);
	}

	public double evaluate(CubeCursor.FactCursor fc) {
		// A slot holds either one row per bit position, picked by the cursor position, or a single
		// row. Any missing level yields NaN.
		if (fc.query.slots[fc.getIndex()] instanceof double[][]) {
			if (fc.getPosition() == null) return Double.NaN;
			double[][] v = (double[][]) fc.query.slots[fc.getIndex()];
			if (v == null) return Double.NaN;
			double[] dv = v[fc.getPosition().bitPosition];
			if (dv == null) return Double.NaN;
			return dv[valueIndex];
		} else {
			double[] v = (double[]) fc.query.slots[fc.getIndex()];
			if (v == null) return Double.NaN;
			return v[valueIndex];
		}
	}

	public void store(Accumulator accumulator, float v) {
		accumulator.put(this, v);
	}

	@Override
	Set<Variable> getSources() {
		return new HashSet<>(Arrays.asList(this));
	}

	@Override
	public Parameter asExpression() {
		return this;
	}

}
