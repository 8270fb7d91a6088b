package klaim.cube;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Worker that sets or clears one bit per leaf item in the shared flags, depending on whether the
 * item's ancestor captions match the patterns. Exceptions are added to errors instead of being
 * thrown.
 */
class CaptionMatchThread extends Thread {
   	final List items;
   	final int fromIndex;
   	final int level;
   	final Dimension dimension; 
	final Pattern excludePattern; 
	final byte[] flags; 
	final Pattern includePattern; 
	final Cube context;
	final List errors;

	CaptionMatchThread(Cube context, List items, int fromIndex, int level, Dimension dimension, Pattern excludePattern, byte[] flags, Pattern includePattern, List errors) {
		super();
		this.context = context;
		this.items = items;
		this.fromIndex = fromIndex;
		this.level = level;
		this.dimension = dimension;
		this.excludePattern = excludePattern;
		this.flags = flags;
		this.includePattern = includePattern;
		this.errors = errors;
	}
   	
	@Override
	public void run() {
		try {
			for (int i = 0; i < items.size(); i++) {
				// Round-robin split of the list: threads with fromIndex 0..threadCount-1 cover
				// every index exactly once. With threadCount 4 and fromIndex 1, this thread
				// handles indices 1, 5, 9 and so on.
				if (i % context.threadCount != fromIndex) continue;
				Dimension.DimensionItem item = (Dimension.DimensionItem) items.get(i);
				// Only leaf items, those with no children, get a flag.
				if (item.children != null) continue;
				// Level below 1 walks every path index from item.level down to 1. An include match
				// sets the bit and the walk goes on. An exclude match clears the bit and ends the
				// walk.
				if (level < 1) {
					for (int pathIndex = item.level; pathIndex > 0; pathIndex--) {
						Dimension.DimensionItem ancestor = dimension.getAncestorAt(item, pathIndex);
						if (ancestor == null) continue;
						if (excludePattern.matcher(ancestor.getCaption().toLowerCase()).matches()) {
							// Several items can share one byte, and &= and |= are
							// read-modify-write steps. Locking on flags keeps other threads from
							// losing each other's bits.
							synchronized (flags) {
								flags[item.byteIndex] &= ~item.bitMask;
								break;
							}
						}
						if (includePattern.matcher(ancestor.getCaption().toLowerCase()).matches()) {
							synchronized (flags) {
								flags[item.byteIndex] |= item.bitMask;
							}						
						}
					}
				}
				else {
					// Only the ancestor at the given level is tested. Its bit is set when it
					// matches include and not exclude, and this branch never clears it.
					Dimension.DimensionItem ancestor = dimension.getAncestorAt(item, level);
					if (ancestor == null) continue;
					if (includePattern.matcher(ancestor.getCaption().toLowerCase()).matches()) {
							if (!excludePattern.matcher(ancestor.getCaption().toLowerCase()).matches()) {
								synchronized (flags) {
									flags[item.byteIndex] |= item.bitMask;
								}
							}						
					}
				}
			}
		}
		catch (Exception e) {
			// The rest of this thread's share is left unprocessed after the first exception.
			errors.add(e);
		}
	}
}
