package klaim.cube;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ComputedIndicator extends CubeNode {

	Calculator calculator;	
	Set<CubeItem> dependencies = new HashSet<>();
	
	ComputedIndicator() {
	}
	
	public ComputedIndicator(CubeModel model, String name, Calculator calculator, CubeNode... leaves) {
		super(model, name);
		model.computedIndicators.add(this);
		
		this.calculator = calculator;
		for (CubeNode leaf : leaves) {
			dependencies.addAll(leaf.getDependencies());
			if (leaf instanceof DerivedVariable)
				dependencies.add((DerivedVariable) leaf);
		}
	}

	@Override
	public double get(Evaluation eval) {
		return calculator.calculate(eval);
	}

	@Override
	public double get(Evaluation.EvalCell eval) {
		return calculator.calculate(eval);
	}

	@Override
	Set<CubeItem> getDependencies() {
		return dependencies;
	}

	@Override
	public CubeNode getNode() {
		return this;
	}
	
	public interface Calculator extends Serializable {
		public double calculate(Evaluation eval);		
	}
}
