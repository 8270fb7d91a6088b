/*
 * Dimension whose items are caption keys kept in a text file per model, plus binary slice files
 * mapping a key built from other dimensions' items to an item index. getItemWithLog adds items and
 * appends their keys to the text file; storeSlice writes key/index pairs to one file per base item
 * and node; loadData reads both back into items and indexMap, and fillItem uses indexMap to set a
 * source's item. storeSlice and fillItem build the key the same way, so pairs written by one are
 * found by the other.
 */
package klaim.cube;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import klaim.cube.loaders.CsvDimensionLoader;
import klaim.server.DirectFileReader;
import klaim.server.DirectFileWriter;
import klaim.server.ServerNode;

public class PersistentDimension extends ParameterDimension<Dimension.KeyPeriodItem> {	
	Dimension baseDimension; //dimension in which store slices of the PersistentDimension
	/**
	 * Dimensions whose item ids form the slice key, in this order.
	 */
	Dimension[] dimensions;
		
	transient PrintWriter writer = null;
	/**
	 * Created lazily by getServer, sized by the base dimension's item count and cube.nodeCount.
	 */
	transient DirectFileWriter[][] servers; //[base item index][server index]
	
	/**
	 * Slice key to item index, rebuilt by loadData.
	 */
	transient Map<Long, Integer> indexMap = Collections.synchronizedMap(new HashMap<Long, Integer>());
	
	public PersistentDimension(CubeModel model, String name, Dimension baseDimension, Dimension ...dims) {				
		super(model, name, KeyPeriodItem.class, null);
		
		this.baseDimension = baseDimension;
		this.dimensions = dims;
		
		addItemUnderRoot("нет");
	}
	
	
	int bitsNeeded() {	
		return 31;
	}
			
	/**
	 * Runs only while no loader is set and the text file exists, so once loaded later calls do
	 * nothing. After the items load, indexMap is rebuilt from every existing slice file of every
	 * base leaf and node; a key repeated across files keeps the last value read.
	 */
	public synchronized void loadData(Cube cube) {
		if (loader == null && new File(getCubeFilePath(cube)).exists()) {
			loader = new CsvDimensionLoader(getCubeFilePath(cube)) {
				@Override
				protected void prepare(CubeModel model, Dimension dim) {
				}				
			};
			loader.load(cube.model, this);			
			getRoot().computeCoefficients(null);

			indexMap.clear();
			for(DimensionItem slice: (java.util.List<DimensionItem>) baseDimension.getLeaves()) {				
				for (int i = 0; i < cube.nodeCount; i++) {
					Path path = getSlicePath(cube, slice, i);
					if (path.toFile().exists()) { 
						DirectFileReader reader = new DirectFileReader(path, ServerNode.getBlockSize(), "UTF-8");
						// readLong gives null at end of file, which ends the loop.
						for (Long key = reader.readLong(); key != null; key = reader.readLong()) {
							indexMap.put(key, reader.readInt());				
						}						
					}
				}
			}
		}		
	}


	public void fillItem(Accumulator source, Cube.Position position) {		
		StringBuilder sb = new StringBuilder();
		long baseKey = 0;
		for(Dimension dim: dimensions) {
			DimensionItem baseItem;
			if (dim.isKey()) { 
				baseItem = dim.getItemByIndex(position.getIndex(dim.getSlot()));
			} else {
				baseItem = dim.createItem(source);
			}			
			sb.append(baseItem.id);
			baseKey += baseItem.id.hashCode();
		}

		// Example: ids "a" and "b" give a hash sum of 195 and "ab".hashCode() of 3105, so the key
		// is 195 << 31 plus 3105, which is 418759314465.
		baseKey = (baseKey << 31) + sb.toString().hashCode();		
		
		Integer idx = indexMap.get(baseKey);
		// Keys with no stored pair fall back to the item at index 1.
		if (idx != null)
			source.setItem(getItemByIndex(idx));			
		else {
			source.setItem(getItemByIndex(1));
		}		
	}	
	
	/**
	 * The writer opened here stays open across calls until closeWriter; a new file starts with a
	 * "Comment" header line, an existing one is appended to. With a null cube the item is only
	 * added in memory.
	 */
	public KeyPeriodItem getItemWithLog(String key, Cube cube) throws IOException {
		KeyPeriodItem item = (KeyPeriodItem) addItemUnderRoot(key);			
		if (cube != null) {
			if (writer == null) {										
				File file = new File(getCubeFilePath(cube));
				if (!file.exists()) {
					file.createNewFile();
					writer = new PrintWriter(file);
					writer.println("Comment");
				} else {
					writer = new PrintWriter(new FileWriter(file, true));
				}
			}
		
			writer.println(key);
		}
		return item;
	}	
	
	public String getCubeFilePath(Cube cube) {
		return cube.dataPath + File.separator + cube.model.getName() + File.separator + name + ".kce";
	}
	
	public Path getSlicePath(Cube cube, DimensionItem slice, int idx) {
		return Path.of(cube.dataPath + File.separator + cube.model.getName() + File.separator + name + "_" + slice.caption + "_" + idx + ".kcm");
	}
	
	public void closeWriter() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}		
	
	/**
	 * Each base item and node pair gets one writer, created on first use and reused until
	 * closeServers.
	 */
	private DirectFileWriter getServer(Cube cube, DimensionItem base, int index) {		
		if (servers == null) {
			servers = new DirectFileWriter[baseDimension.items.size()][cube.nodeCount];			
		}
		
		DirectFileWriter writer = servers[base.index][index];
		if (writer == null) {			
			writer = new DirectFileWriter(getSlicePath(cube, base, index), false, ServerNode.getBlockSize());
			servers[base.index][index] = writer;
		}
		return writer;
	}
	
	public void storeSlice(CubeCursor.ItemCursor cursor, int index, DimensionItem value) {
		StringBuilder sb = new StringBuilder();
		long baseKey = 0;
		for(Dimension dim: dimensions) {
			String id = dim.resolveItem(cursor).id; 
			sb.append(id);
			baseKey += id.hashCode();
		}

		// Same key formula as fillItem; the pair goes to the file of the cursor's base item and
		// the given node index.
		baseKey = (baseKey << 31) + sb.toString().hashCode();
		DirectFileWriter writer = getServer(cursor.source.getCube(), baseDimension.resolveItem(cursor), index);
		writer.writeLong(baseKey);
		writer.writeInt(value.index);		
	}
	
	public void closeServers() throws IOException {
		if (servers != null) {	
			for (DirectFileWriter[] row: servers) {
				if (row == null) continue;
				for (DirectFileWriter server: row) {
					if (server == null) continue;
					server.close();
				}
			}
		}
		// Dropping the grid makes the next storeSlice open fresh writers.
		servers = null;
	}
	
}
