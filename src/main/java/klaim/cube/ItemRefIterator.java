package klaim.cube;

import java.util.Arrays;
import java.util.List;

/**
 * Walks groups of entries that share the same non-positive value in next[]. Group members are
 * chained through next[], and Integer.MAX_VALUE ends a chain. Because next[] starts as MAX_VALUE,
 * no group is found until values of 0 or less are written into it.
 */
class ItemRefIterator implements CellCursor {
	List<Dimension.BitmaskItem> items;
	int[] next;
	int cursor;
	int end;
	int current;
	int pos;
	Dimension.BitmaskItem currentItem;
	
	ItemRefIterator(List<Dimension.BitmaskItem> items) {
		this.items = items;
		next = new int[items.size()];
		Arrays.fill(next, Integer.MAX_VALUE);
	}

	@Override
	public void reset() {
		cursor = -1;
		end = items.size() - 1;
	}

	@Override
	public void rewind() {
		pos = cursor;
	}

	// Links the entries of the next group into a chain through next[] and makes it current
	boolean advanceGroup() {
		while (++cursor <= end) {
			// An entry of 0 or less starts a group. Later entries with the same value are linked
			// behind it.
			if ((current = next[cursor]) <= 0) {
				int last = cursor;
				int endCursor = cursor;
				for (pos= cursor + 1; pos <= end; pos++) {
					if (next[pos] == current) {
						next[last] = pos;
						last = pos;
					}
					else if (next[pos] <= 0) {
						endCursor = pos;
					}
				}
				next[last] = Integer.MAX_VALUE;
				pos = cursor;
				// end shrinks to the last other unclaimed entry seen, so later passes scan fewer
				// entries.
				end = endCursor;
				currentItem = items.get(pos);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasNext() {
		// At the end of a chain, pos returns to the group's start so the group can be walked
		// again.
		if (pos == Integer.MAX_VALUE) {
			pos = cursor;
			return false;
		}
		else return true;
	}

	public Dimension.BitmaskItem nextItem() {
		currentItem = items.get(pos);
		pos = next[pos];
		return currentItem;
	}

	@Override
	public Dimension.BitmaskItem current() {
		return currentItem;
	}

	@Override
	public Dimension.BitmaskItem next() {
		return nextItem();
	}
}
