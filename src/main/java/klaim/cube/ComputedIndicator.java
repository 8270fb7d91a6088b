/*
 * A parameter whose value comes from a pluggable calculator; construction registers it in the
 * model's indicators and collects the derived variables it depends on, directly or through its
 * leaves.
 */
package klaim.cube;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ComputedIndicator extends Parameter {

	Calculator calculator;	
	Set<Parameter> dependencies = new HashSet<>();
	
	ComputedIndicator() {
	}
	
	public ComputedIndicator(CubeModel model, String name, Calculator calculator, Parameter... leaves) {
		super(model, name);
		model.indicators.add(this);
		
		this.calculator = calculator;
		for (Parameter leaf : leaves) {
			// Each leaf's own dependencies are merged in, and the set drops duplicates shared by
			// several leaves.
			dependencies.addAll(leaf.getDependencies());
			if (leaf instanceof DerivedVariable)
				dependencies.add(leaf);
		}
	}

	@Override
	public double get(CubeCursor eval) {
		return calculator.calculate(eval);
	}

	@Override
	public double get(CubeCursor.FactCursor eval) {
		return calculator.calculate(eval);
	}

	@Override
	Set<Parameter> getDependencies() {
		return dependencies;
	}

	@Override
	public Parameter asExpression() {
		return this;
	}
	
	/**
	 * Extends Serializable so lambdas given as calculators can be serialized.
	 */
	public interface Calculator extends Serializable {
		public double calculate(CubeCursor eval);		
	}
}
