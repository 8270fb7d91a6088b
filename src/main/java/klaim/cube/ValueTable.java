package klaim.cube;

class ValueTable {
	double[] weights;
	long[][][] values;
	final CellSet cellSet;

	ValueTable(CellSet cellSet, double[] weights, long[][][] values) {
		this.cellSet = cellSet;
		this.weights = weights;
		this.values = values;
	}
}
