/*
 * Holds a sorted set of dimension captions and turns it into a cell set, a size estimate or a key
 * string. A name equal to the table name gets a "_parameter" suffix before it is stored.
 */
package klaim.cube;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DimensionGroup implements Serializable {

	Set<String> names = new TreeSet<String>();
	boolean changed = false;

	DimensionGroup(String names, String tableName) {
		String[] ss = names.split(",");
		for (String string : ss) {
			String name = string.trim();
			if (name.equals(tableName))
				name = name + "_parameter";
			this.names.add(name);
		}
	}

	public CellSet toSelection(Cube cube) {
		List<Dimension> dims = new ArrayList<>();
		for (String name : names) {
			dims.add(cube.model.findItemByCaption(name));
		}
		return new CellSet(cube, dims);
	}

	public double weight(CubeModel m) {
		double wt = 1.5;
		for (String name : names) {
			Dimension d = m.findItemByCaption(name);
			if (d == null) {
				throw new RuntimeException("Не найдено измерение стартового среза " + name);
			}
			// Each dimension multiplies in its leaf count divided by 1.5. For example, leaf counts
			// 3 and 6 with 4 variables give 1.5 × 2 × 4 × 4 × 8 = 384.
			wt *= d.leafCount / 1.5;
		}
		return wt * m.variables.size() * 8;
	}

	String toKeyString(CubeModel m) {
		String s = "";
		for (String name : names) {
			// The TreeSet keeps captions sorted, so the key does not depend on the order in which
			// names were given.
			s += m.findItemByCaption(name).getDimId() + "-0-1;";
		}
		return s;
	}
}
