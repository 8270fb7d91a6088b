package klaim.cube;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A variable computed by a function from other variables.
 */
public class DerivedVariable extends Variable {
	public interface ValueFunction extends Serializable {
		/**
		 * Evaluate the derived variable based on its dependencies.
		 * 
		 * @param cursor
		 *            cursor giving access to the values of dependencies
		 * @return a value that will be set to the {@link DerivedVariable}
		 */
		double apply(CubeCursor.ItemCursor cursor);
	}

	ValueFunction function;

	/**
	 * Union of the sources of all parameters, with duplicates collapsed.
	 */
	Set<Variable> sources = new HashSet<>();

	/**
	 * Constructor by a given name and connected parameters.
	 * 
	 * @param model a cube model
	 * @param name the name of the variable
	 * @param function the function computing the value from an item cursor
	 * @param parameters the parameters whose variables the function depends on
	 */
	public DerivedVariable(CubeModel model, String name, ValueFunction function, Parameter... parameters) {
		super(model, name);
		// Starts as the position among derived variables. registerName shifts it past the plain
		// variables: with 5 plain variables, the second derived one ends at 1+5=6.
		this.valueIndex = model.derivedVariables.size();
		this.aggregator = model.period.sumPeriod;
		model.derivedVariables.add(this);
		this.function = function;
		for (Parameter parameter : parameters) sources.addAll(parameter.getSources());
	}

	@Override
	void registerName(CubeModel model) {
		super.registerName(model);
		// derived values are stored after the plain variables
		this.valueIndex += model.variableCount;
	}

	@Override
	public double getValue(CubeCursor.ItemCursor ic) {
		return function.apply(ic);
	}

	/**
	 * Reads the stored value of this variable at the current position of the {@link CubeCursor.FactCursor}.
	 * 
	 * @param fc
	 *            the current {@link CubeCursor.FactCursor} of the cube.
	 */
	@Override
	public double evaluate(CubeCursor.FactCursor fc) {
		// The slot holds either one row per position (double[][] indexed by bitPosition) or a
		// single row. A missing slot, position or row yields NaN.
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

	@Override
	Set<Variable> getSources() {
		return sources;
	}

}
