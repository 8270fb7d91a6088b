/*
 * Turns a semicolon-separated selection string into filter pointers, a cache key, period bit
 * indices and an expected cell count for one cube query. Each token "dimId-hexIndex-level", with
 * an optional leading "~", is resolved against the model. Period items fill a per-slot list of
 * items and merge their bits. Other items become filters whose values multiply into the total. An
 * optional slice expression is split by parseSlices, and each slice's query for the given qid is
 * combined into a CompositeIndex filter that replaces the key. All fields are filled in the
 * constructor.
 */
package klaim.cube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CellSelector {

	String key = "";
	boolean flag;
	List<ItemPointer> filters = new ArrayList<ItemPointer>();
	List<ItemPointer> items = new ArrayList<ItemPointer>();
	ItemPointer excluded;
	List<Dimension.BitmaskItem>[] dimensionLists = new List[1];
	long[] baseIndices = null;
	long[] indices = null;
	long cellCount = 0;

	public CellSelector(Cube c, long qid, String dimensions, boolean colored, String slice, boolean... presorted) {
		dimensionLists[0] = c.model.period.collectAtLevel(c.model.period.getAllItem(), 0, new List[0]);
		flag = colored;
		if (dimensions != null) {
			String[] fields = dimensions.split(";");
			if (presorted.length == 0 || !presorted[0])
				Arrays.sort(fields);
			long total = 1;
			int level_depth = 0;
			String tmp = "";
			for (String id : fields) {
				// Sorting makes duplicate tokens adjacent, so comparing each token with the
				// previous one drops repeats.
				if (id.equals(tmp))
					continue;
				tmp = id;
				boolean exclude = false;
				if (id.startsWith("~")) {
					exclude = true;
					id = id.replace("~", "");
				}
				String[] parts = id.split("-");
				Dimension d = c.model.getItemById(Long.parseLong(parts[0]));
				if (d == null)
					throw new RuntimeException("Не найдено измерение " + parts[0]);
				// The item index is hexadecimal, so "1a" selects index 26.
				Dimension.DimensionItem item = d.getItemByIndex(Integer.parseInt(parts[1], 16));
				int lvl = Integer.parseInt(parts[2]);
				if (item != null && item.getDimension() == c.model.period) {
					Dimension.BitmaskItem bi = (Dimension.BitmaskItem) item;
					// The list goes to the period slot when the owner dimension is the base one,
					// and to the owner's own slot otherwise.
					dimensionLists[bi.getOwnerDimension().isBase() ? c.model.period.getSlot() : bi.getOwnerDimension().getSlot()] = bi
							.getOwnerDimension().collectAtLevel(bi, lvl, new List[0]);
					// если даты выбрана на нижнем уровне, задействуем индексы
					if (item.level == lvl) {
						baseIndices = bi.mergeBits(baseIndices);
					}
					ItemPointer pi = new ItemPointer(item, lvl);
					pi.active = true;
					items.add(pi);
				} else if (item == null || (item == item.getDimension().getRoot() && lvl == 0))
					continue;
				else {
					ItemPointer pi = new ItemPointer(item, lvl);
					if (exclude) {
						// Only one exclusion is held; a later "~" token replaces an earlier one.
						excluded = pi;
					} else {
						items.add(pi);
						filters.add(pi);
						// Filter values multiply, so two filters with values 10 and 20 give a
						// total of 200.
						total *= pi.getValue();
						key += id + ";";
						if (item.level < lvl)
							level_depth++;
					}
				}
			}
			// Slot 0 falls back to the period root's items at level 0 when no period token set it.
			for (int i = 0; i < 1; ++i) {
				if (dimensionLists[i] == null) {
					Dimension dd = (Dimension) c.model.period.children.get(i);
					dimensionLists[i] = dd.collectAtLevel(dd.getRoot(), 0, new List[0]);
				}
			}
			if (baseIndices == null) {
				baseIndices = c.model.getPeriod().getAllItem().getBits();
			}
			// Arrays.toString gives "[1, 2]", which becomes "[1_ 2]" in the key.
			key = key + Arrays.toString(baseIndices).replace(",", "_");
			indices = baseIndices;
			// When total times the number of period items exceeds 100,000,000, each slot list
			// longer than one is narrowed to the items whose bits intersect the indices. The key
			// then gets an "s" suffix so it differs from the unnarrowed selection.
			if (total * c.model.period.items().size() > 100000000) {
				if (baseIndices == null) {
					indices = c.model.getPeriod().getAllItem().getBits();
				} else {
					indices = baseIndices;
				}
				for (int i = 0; i < 1; ++i) {
					if (dimensionLists[i].size() > 1) {
						List<Dimension.BitmaskItem> filteredList = new ArrayList<>();
						for (Dimension.BitmaskItem bi : dimensionLists[i]) {
							if (bi.intersects(indices)) {
								filteredList.add(bi);
							}
						}
						dimensionLists[i] = filteredList;
					}
				}
				key = key + Arrays.toString(indices).replace(",", "_") + "s";
			}
			// cellCount keeps the product of the filter values; the slice factor added later
			// changes only total.
			cellCount = total;
			if (indices == null) {
				if (c.model.period.isFrozen()) {
					cellCount = total;
				} else {
					cellCount = c.model.period.items().size();
				}
			}
			// parse "by{date{qty,bal}}"
			if (slice != null && !slice.isEmpty() && !slice.contains(c.allMarker)) {
				List<String> slices = parseSlices(slice);
				List<CubeQuery> cslices = new ArrayList<>();
				for (String slice_str : slices) {
					if (slice_str.isEmpty())
						continue;
					Cube.Slice entry = c.slices.get("total" + slice_str);
					if (entry == null)
						throw new RuntimeException("Cannot find slice " + slice_str);
					CubeQuery sliceQuery = entry.query(qid);
					if (sliceQuery == null)
						throw new RuntimeException("Срезы устарели, обновите данные в таблице");
					cslices.add(sliceQuery);
				}
				if (!cslices.isEmpty()) {
					ItemPointer slicer = new CompositeIndex(c.model, cslices);
					filters.add(slicer);
					total *= slicer.getValue();
					// A sliced selection is keyed only by its slice text, and the colored flag is
					// cleared.
					key = "by{" + slice + "}";
					flag = false;
				}
			}
		}
		// key is empty only when dimensions was null.
		if (key.isEmpty()) {
			key = "0-0-0;";
		}
	}

	/**
	 * Splits on top-level commas but keeps a "by{...}" group whole. For example, "a,by{x{y,z}},b"
	 * gives "a", "by{x{y,z}}", "" and "b"; the empty entry is skipped by the caller.
	 */
	private List<String> parseSlices(String slice) {
		List<String> slices = new ArrayList<>();
		while (true) {
			int first = slice.indexOf(",");
			if (first < 0) {
				slices.add(slice);
				break;
			}
			int posSlice = slice.indexOf("by{");
			if (posSlice >= 0 && (posSlice < 0 || first >= posSlice)) {
				int level = 1;
				int i;
				// The brace scan starts after the three-character "by{" prefix at depth 1 and
				// stops on the brace that closes it.
				for (i = 3; i < slice.length(); ++i) {
					if (slice.charAt(i) == '{') {
						level++;
					} else if (slice.charAt(i) == '}') {
						level--;
					}
					if (level == 0) {
						break;
					}
				}
				slices.add(slice.substring(0, i + 1));
				slice = slice.substring(i + 1);
			} else {
				slices.add(slice.substring(0, first));
				slice = slice.substring(first + 1);
			}
			if (slice.length() <= 0)
				break;
		}
		return slices;
	}
}
