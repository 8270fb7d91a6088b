/*
 * Exposes one attribute of a dimension as a numeric parameter. Construction registers it with the
 * model and the dimension, and every read takes the value from the cursor's current item for that
 * dimension.
 */
package klaim.cube;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import klaim.cube.Dimension.DimensionItem;
import klaim.cube.CubeCursor.FactCursor;
import klaim.cube.CubeCursor.ItemCursor;

public class DimensionValue extends Parameter 
{
    Dimension dimension;
    int attributeIndex;
    
    public DimensionValue(CubeModel model, String name, Dimension dimension) {
    	super(model, name);
    	this.dimension = dimension;
		model.dimensionValues.add(this);
    	// The dimension hands back the slot this attribute occupies.
    	this.attributeIndex = dimension.registerAttribute(this);    	
    }
    
    @Override
    public double get(CubeCursor eval) {
    	// Returns NaN when the current item carries no values array.
    	return eval.getItem(dimension).values == null ? Double.NaN : eval.getItem(dimension).getValue(this);
    }
    
    @Override
    Set<Parameter> getDependencies() {
     	// A leaf value depends only on itself.
     	return new HashSet(Arrays.asList(this));
    }

	@Override
	public double get(CubeCursor.FactCursor eval) {
		return eval.getItem(dimension).getValue(this);
	}

	public double getValue(CubeCursor.ItemCursor ctx) {
		DimensionItem dimItem = ctx.getItem(dimension);
		return dimItem.values == null ? Double.NaN : dimItem.getValue(this);
	}

	@Override
	public Parameter asExpression() {
		return this;
	}

}
