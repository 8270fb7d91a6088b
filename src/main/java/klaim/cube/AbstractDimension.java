/*
 * Gives dimension handles default answers (parametric, caption-storing, no description or base
 * dimension), leaving setup against a cube and per-cursor item lookup to subclasses.
 */
package klaim.cube;

import klaim.cube.loaders.DimensionLoader;

public abstract class AbstractDimension implements Dimension.DimensionHandle {

	/**
	 * Package-private and not assigned in this class, so getName and getDimensionLoader return
	 * whatever same-package code sets.
	 */
	String name;
	DimensionLoader loader;

	@Override
	public boolean isParametric() {
		return true;
	}

	@Override
	public abstract void init(CubeModel cube);

	@Override
	public boolean storeCaption() {
		return true;
	}
	
	@Override
	public DimensionLoader getDimensionLoader() {
		return loader;
	}
	
	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public Dimension getBaseDimension() {
		return null;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public abstract Dimension.DimensionItem getItem(Dimension owner, CubeCursor cc) ;

}
