package klaim.cube;

/**
 * An expression that can be evaluated in a fact cursor.
 */
public interface Evaluable {

	double get(CubeCursor.FactCursor factCursor);

	/**
	 * Returns the parameter this expression stands for.
	 */
	Parameter asExpression();
}
