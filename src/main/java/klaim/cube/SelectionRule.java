/*
 * Builds a dimension handle that marks which query entries are selected. Entries are grouped by
 * the items of all base dimensions but the last, ranked within each group by scaled cell value,
 * filtered by an optional two-clause condition, and kept until a per-group count, percentage, sum
 * or percentage-of-sum threshold is passed. findItem later rebuilds an entry index from a cursor
 * through the query's item pointers and reports whether that entry is selected.
 */
package klaim.cube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import klaim.cube.Dimension.DimensionItem;
import klaim.cube.CubeCursor.FactCursor;
import klaim.cube.loaders.DelimitedDimensionLoader;
import klaim.cube.loaders.DimensionLoader;

public class SelectionRule implements Dimension.DimensionHandle {
 
	String name;
	
	/**
	 * Ids of the base dimensions, serialized in place of the transient dimension list that init
	 * resolves.
	 */
	List<Long> baseIds = new ArrayList<>();
	
	transient List<Dimension> baseDimensions;
	
	List<Integer>[] dimGroups;
	
	int dimCount;
			
	int[][] groupIndexes;
	
	boolean parametric = true;
	
	int order;
	
	List<ItemPointer> prefixRules = new ArrayList<>();
	List<ItemPointer> rules = new ArrayList<>();
	
	/**
	 * Indexed by each query entry's original position, not its sorted position.
	 */
	boolean selected[];

	protected SelectionRule() {
	}
	
	public SelectionRule(String name, CubeModel model, String[] dimIds, CellValue cellValue, double threshold, String thresholdUnits,
			String condition) {
		
		this.name = name;
		dimCount = dimIds.length;
		
		this.baseIds = new ArrayList<>();
		for (String s : dimIds)
			baseIds.add(Long.valueOf(s));

		init(model);
					
		Condition cond;
		if (condition != null && !condition.isEmpty())
			cond = new Condition(model, condition);
		else
			cond = null;
	
		class Subtotal {
			int count;
			double sum;
		}
			
		// Per-group count and sum of non-NaN values, keyed by the item-index list; Arrays.asList
		// gives value equality, so equal keys share one subtotal.
		Map<List, Subtotal> subtotalMap = new HashMap<>();
		
		CubeCursor.FactCursor cell = new CubeCursor.FactCursor(cellValue.query);
		
		class SortItem implements Comparable {
			
			int index;
			double value;
			Integer[] keys;
			boolean included = true;
			
			SortItem(int index, double value, CubeCursor eval) {
				this.index = index;
				this.value = value;
				// The group key holds every base dimension but the last, so the last dimension's
				// items are ranked within each group.
				keys = new Integer[dimCount - 1];
				for (int i = 0; i < dimCount - 1; i++)
					keys[i] = eval.getItem(baseDimensions.get(i)).getIndex();
				if (cond != null)
					included = cond.evaluate(eval);
			}
			
			List keyList() {
				return Arrays.asList(keys);
			}
			
			@Override
			public int compareTo(Object o2) {
				if (o2 instanceof SortItem) {
					SortItem i2 = (SortItem) o2;
					// Orders by group key first, then by value times scale, with NaN values put at
					// one end of their group, which end depending on the sign of scale.
					int r = Arrays.compare(keys, i2.keys);
					if (r == 0) {
						boolean nan1 = Double.isNaN(value);
						boolean nan2 = Double.isNaN(i2.value);
						if (nan1 && !nan2)
							return -cellValue.scale;
						else if (nan2 && !nan1)
							return cellValue.scale;
						r = cellValue.scale * Double.compare(value, i2.value);
					}
					return r;
				}					
				return cellValue.scale;
			}
		}			
		
		SortItem[] sortItems = new SortItem[cellValue.query.entries.length];
		for (int i = 0; i < sortItems.length; i++) {
			cell.setCurIndex(i);
			SortItem sortItem = new SortItem(i, cellValue.query.valueAt(cell, cellValue, cellValue.query.slicePeriod()) * cellValue.scale, cell);
			sortItems[i] = sortItem;
			List ks = sortItem.keyList();
			Subtotal subtotal = subtotalMap.get(ks);
			if (subtotal == null) {
				subtotal = new Subtotal();
				subtotalMap.put(ks, subtotal);
			}
			if (!Double.isNaN(sortItem.value)) {
				subtotal.count++;
				subtotal.sum += sortItem.value;
			}				
		}
		
		Arrays.sort(sortItems);
		
		selected = new boolean[sortItems.length];
		
		int eCount = 0;
		double sum = 0;
		// The first group starts with zero counters in the equal-key branch; each later group
		// starts in the else branch with its first item already counted and kept.
		Integer[] prevKeys = sortItems.length > 0 ? sortItems[0].keys : null;
		
		for (int j = 0; j < cellValue.query.entries.length; j++) {
			
			SortItem s = sortItems[j];
			
			if (!s.included)
				continue;
			
			int i = s.index;
			
			if (cellValue.query.entries[i] == null) 
				continue;
			
			if (Arrays.equals(s.keys, prevKeys)) {			
				List ks = s.keyList();
				// Each check uses the totals before the current item, so the item that crosses a
				// sum threshold is still kept: with threshold 100 and values 60, 50, 30, 50 is
				// kept since 60 is not over 100, and 30 is dropped since 110 is.
				switch (String.valueOf(thresholdUnits)) {
					case "эл-тов":
						eCount++;
						// With threshold 3 at most three items per group are kept, the group's
						// first one included.
						if (eCount > threshold)
							continue;
						break;
					case "% эл-тов":
						double p = eCount * 1.0 / subtotalMap.get(ks).count; 
						if (p > threshold/100) 						
							continue;
						eCount++;
						break;
					case "в сумме":
						if (sum > threshold) 
							continue;
						sum += s.value;
						break;					
					case "% суммы": {
						double ratio = sum / subtotalMap.get(ks).sum;
						if (ratio > threshold/100)
							continue;
						sum += s.value;						
					}
					break;
				}					
			} else {
				eCount = 1;
				sum = s.value;
				prevKeys = s.keys;
			}
			
			selected[i] = true;
			
		}
		
		prefixRules = cellValue.query.prefixPointers;
		rules = cellValue.query.pointers;
		parametric = rules.isEmpty();
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isParametric() {
		return !parametric;
	}

	@Override
	public boolean storeCaption() {
		return false;
	}

	@Override
	public DimensionLoader getDimensionLoader() {
		// The id "1" that findItem looks up is the one in this loader spec.
		return new DelimitedDimensionLoader("1:Найдено");		
	}

	@Override
	public void init(CubeModel model) {
		
		// Resolves only once; after deserialization the transient list is null again and is
		// rebuilt from baseIds.
		if (baseDimensions == null) {
			
			baseDimensions = new ArrayList<>();			
			
			for (Long id : baseIds) {
				Dimension dim = model.getItemById(id);
				baseDimensions.add(dim);
			}			
		}
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public Dimension getBaseDimension() {
		return null;
	}

	@Override
	public List getAllBaseDimensions() {
		return baseDimensions;
	}

	@Override
	public Object getItem(Dimension dim, CubeCursor eval) {
		
		return findItem(dim, eval);
	}

	public DimensionItem findItem(Dimension dim, CubeCursor eval) {

		// Each pointer adds its stride-weighted offset to the running index, prefix pointers
		// first; a pointer returning -1 means the cursor is outside the query and no item is
		// found.
		int index = 0;
			
		for (ItemPointer prp : prefixRules) {
			index = prp.accumulate(eval, index);
			if (index < 0)
				return null;
		}
		
		for (ItemPointer rule : rules) {
			index = rule.accumulate(eval, index);
			if (index < 0)
				return null;
		}
		
		// Returns the item with id "1" for a selected entry and null otherwise.
		return selected[index] ? dim.getItemById("1") : null;		
	}

	public static class Condition {
		
		public enum LogicOp {None, OR, AND}; 
		
		public enum CompareOp {Eq, NE, Gt, GE, Lt, LE};
		
		LogicOp logicOp;
		Parameter leftSource;
		Parameter rightSource;
		CompareOp leftCompare;
		CompareOp rightCompare;
		double leftThreshold;
		double rightThreshold;
		
		public Condition(CubeModel model, String condition) {
			
			// Expected form: a LogicOp name, then a clause of parameter id, CompareOp name and
			// threshold joined by FIELD_SEPARATOR, then an optional second clause, with clauses
			// joined by ITEM_SEPARATOR.
			String[] args = condition.split(Cube.ITEM_SEPARATOR);
			
			int i = 0;
			this.logicOp = LogicOp.valueOf(args[i++]);
			
			String[] conds = args[i++].split(Cube.FIELD_SEPARATOR);
			leftSource = model.findParameterById(Integer.parseInt(conds[0]));
			leftCompare = CompareOp.valueOf(conds[1]);
			leftThreshold = Double.parseDouble(conds[2]);
			
			if (args.length > i) {
				conds = args[i].split(Cube.FIELD_SEPARATOR);
				rightSource = model.findParameterById(Integer.parseInt(conds[0]));
				rightCompare = CompareOp.valueOf(conds[1]);
				rightThreshold = Double.parseDouble(conds[2]);
			}
		}
		
		boolean compare(CompareOp op, double value, double threshold) {
			switch (op) {
				// Equality uses an absolute tolerance of 0.00001 rather than exact comparison.
				case Eq: return Math.abs(value - threshold) < 0.00001; 			
				case NE: return Math.abs(value - threshold) >= 0.00001;			
				case Gt: return value > threshold;						
				case GE: return value >= threshold;											
				case Lt: return value < threshold;						
				case LE: return value <= threshold;													
			}		
			throw new RuntimeException("Unknown condition " + op);			
		}
		
		boolean evaluate(CubeCursor eval) {
			
			boolean r1 = compare(leftCompare, leftSource.get(eval), leftThreshold);
			if (logicOp == LogicOp.None)
				return r1;
			
			boolean r2 = compare(rightCompare, rightSource.get(eval), rightThreshold);
			switch (logicOp) {
				case AND: return r1 && r2;
				case OR: return r1 || r2;
			}
			
			throw new RuntimeException("Unknown predicate " + logicOp);	
		}
		
	}
}
