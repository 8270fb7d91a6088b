/*
 * Orders double-array rows by comparing their values one position at a time from position 1.
 */
package klaim.cube;

import java.util.Comparator;

class RowComparator implements Comparator<double[]> {
    final CubeQuery query;

    RowComparator(CubeQuery query) {
        this.query = query;
    }

    public int compareRows(double[] o1, double[] o2) {
        // Position 0 is skipped. For example, {5,1,2} and {9,1,2} compare equal.
        for (int i = 1; i < o1.length; i++) {
            if (o1[i] != o2[i]) {
                return Double.compare(o1[i], o2[i]);
            }
        }
        return 0;
    }

    @Override
    public int compare(double[] o1, double[] o2) {
        return compareRows(o1, o2);
    }
}
