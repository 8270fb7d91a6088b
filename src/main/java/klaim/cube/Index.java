package klaim.cube;

/**
 * Позиция в кэше куба: поток (фрагмент кэша), смещение индексов и значений.
 */
class Index extends Accumulator {
	int thread;
	int position;
	int offset;

	Index(Cube cube) {
		super(cube);
	}
}
