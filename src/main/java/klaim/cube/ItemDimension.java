package klaim.cube;

import java.util.ArrayList;
import java.util.List;

import klaim.cube.loaders.DimensionLoader;
import klaim.cube.loaders.TreeDimensionLoader;

/**
 * Dimension whose items are produced by spec.getItem for each cursor, not looked up directly.
 */
public class ItemDimension<ThisItem extends Dimension.DimensionItem> extends Dimension<ThisItem> {
	Dimension.DimensionHandle spec;
	boolean initialized = false;

   	ItemDimension(CubeModel model, final Dimension.DimensionHandle<ThisItem> spec, final Class<ThisItem> itemClass, final DimensionLoader loader) {
		super(
				model,
		      	model.nextKey++,
		      	spec.getName(),
		      	itemClass,
		      	loader,
		      	false,
		      	false,
		      	false,
		      	spec.isParametric(),
		      	false,
		      	spec.storeCaption()
		 		);
   		this.spec = spec;
   		this.description = spec.getDescription();
   	}
   	
   	ItemDimension(CubeModel model, final long id, final Dimension.DimensionHandle<ThisItem> spec, final Class<ThisItem> itemClass, DimensionLoader loader, boolean hidden) {
		super(
		      	model,
		      	id,
		      	spec.getName(),
		      	itemClass,
		      	loader,
		      	false,
		      	false,
		      	false,
		      	spec.isParametric(),
		      	hidden,
		      	spec.storeCaption()
		 		);
   		this.spec = spec;
   		// Initialises at once and marks it, so onRegistered does not call init a second time.
   		spec.init(model);
   		initialized = true;
	  	this.description = spec.getDescription();
    }

	@Override
	public void onRegistered(CubeModel model) {
		if (!initialized) spec.init(model);
	}
    
	@Override
   	public int getSlot() {
		return -1; 
    }

	@Override
    public ThisItem createItem(Accumulator acc) {
    	return (ThisItem) spec.getItem(this, new CubeCursor.ItemCursor(acc));
    }

	@Override
    public ThisItem resolveItem(CubeCursor cursor) {
    	return (ThisItem) spec.getItem(this, cursor);
    }

	@Override
    public Dimension getDimension() {
    	// Reports the spec's base dimension when there is one, otherwise itself.
    	return spec.getBaseDimension() == null ? this : spec.getBaseDimension();
    }
    
    public List<Dimension> getBaseDimensions() {
    	return spec.getAllBaseDimensions();
    }
    
    /**
     * All ids must share the parent of the first one, or the method throws. Ids are trimmed before
     * lookup.
     */
    public void groupItems(String caption, List<String> ids) {
    	Dimension.DimensionItem parent = null;
    	List<Dimension.DimensionItem> items = new ArrayList<Dimension.DimensionItem>();
    	for (String id : ids) {
    		Dimension.DimensionItem item = getItemById(id.trim());
    		items.add(item);
    		if (parent == null) parent = item.getParent();
    		else if (parent != item.getParent()) throw new RuntimeException("Неверная группировка -- группировать следует элементы с общим итогом");
    	}
    	
    	Dimension.DimensionItem group = addChildItem((ThisItem) parent, caption.trim());
    	for (Dimension.DimensionItem item : items) group.addChild(item);
    	// The item list is rebuilt from the root, then onLoad runs and coefficients are
    	// recomputed, in that order, after the tree changes.
    	getItems().clear();
    	attachItem(getRoot());
    	onLoad();
    	getRoot().computeCoefficients(null);
    	
    	if (loader instanceof TreeDimensionLoader) ((TreeDimensionLoader) loader).addGroup(parent.id, caption, ids);
    }
    
    public void removeItem(String id) {
    	Dimension.DimensionItem item = getItemById(id);
    	// The root has no parent and cannot be removed.
    	if (item.parent == null) throw new RuntimeException("Невозможно удалить элемент");
    	item.parent.removeChild(item);
    	removeCaption(id);
    	// The lookup map is keyed by lower-case id.
    	itemsById.remove(id.toLowerCase());
    	getItems().clear();
    	attachItem(getRoot());
    	onLoad();
    	getRoot().computeCoefficients(null);

    	if (loader instanceof TreeDimensionLoader) ((TreeDimensionLoader) loader).removeItem(item.parent.id, id);
    	if (spec instanceof StoredDimension) ((StoredDimension) spec).resetIndex(item.index);
    }

	@Override
    protected void onLevelChanged(int level, int rootLevel) {
		if (spec instanceof StoredDimension) ((StoredDimension) spec).replaceIndex(level, rootLevel);
    }

	@Override
	public void onLoad() {
		if (spec instanceof StoredDimension) ((StoredDimension) spec).negateIndices();
	}
}
