package klaim.cube;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import klaim.cube.Dimension.DimensionItem;
import klaim.cube.Evaluation.EvalCell;
import klaim.cube.Evaluation.EvalContext;

public class DimensionValue extends CubeItem 
{
    Dimension dimension;
    
    public DimensionValue(CubeModel model, String name, Dimension dimension) {
    	super(model, name);
    	this.dimension = dimension;
		model.dimensionValues.add(this);
    	this.attributeIndex = dimension.registerAttribute(this);    	
    }
    
    @Override
    public double get(Evaluation eval) {
    	return eval.getItem(dimension).values == null ? Double.NaN : eval.getItem(dimension).getValue(this);
    }
    
    @Override
    Set<CubeItem> getDependencies() {
     	return new HashSet(Arrays.asList(this));
    }

	@Override
	public double get(EvalCell eval) {
		return eval.getItem(dimension).getValue(this);
	}

	@Override
	public double getValue(EvalContext ctx) {
		DimensionItem dimItem = ctx.getItem(dimension);
		return dimItem.values == null ? Double.NaN : dimItem.getValue(this);
	}

}
