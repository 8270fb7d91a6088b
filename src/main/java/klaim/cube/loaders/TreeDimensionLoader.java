/*
 * Builds a dimension's items from a flat list of names and a nested map that records which name
 * sits under which. The map can be reshaped first with addGroup and removeItem, which keep the
 * names list in step. load then adds a child item for each name and calls addTree, which links
 * those items under the item with id "all" following the nesting. Map keys are item ids, and a
 * null or empty value marks a leaf.
 */
package klaim.cube.loaders;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import klaim.cube.CubeModel;
import klaim.cube.Dimension;

//-------------------------------------------------------------------------------------------------
public class TreeDimensionLoader implements DimensionLoader{
    /**
     * addGroup and removeItem add to and remove from this list, so it must be mutable.
     */
    private List<String> names;
    private final Map<String,Map> tree;
    //***************************************************************************************************************
    public TreeDimensionLoader(List<String> names, Map<String,Map> tree){
        this.names = names;
        this.tree = tree;
    }
    //***************************************************************************************************************
    @Override
    public void load(CubeModel cube,Dimension dimension){
        Dimension.DimensionItem rootItem = null;
        // With a non-empty tree, the names are added with a null parent and get their parents from
        // addTree; only without a tree are they added under the root.
        if(tree == null || tree.isEmpty())
            rootItem = dimension.getRoot();
        for(String name : names) {
            dimension.addChildItem(rootItem, name);
        }
        // This runs after every name has been added, because addTree finds the items by id.
        addTree(dimension, "all", tree);
    }
    //***************************************************************************************************************
    private void addTree(Dimension dimension,String parent,Map<String,Map> tree){
        if(tree==null || tree.isEmpty())
            return;
        // Each recursive call passes the child's key as the next parent id.
        Dimension.DimensionItem parentItem = dimension.getItemById(parent);
        for(Map.Entry<String,Map> entry : tree.entrySet()){
            parentItem.addChild(dimension.getItemById(entry.getKey()));
            if(entry.getValue()!=null)
                addTree(dimension, entry.getKey(), entry.getValue());
        }
    }
    //***************************************************************************************************************
    public void addGroup(String parentName, String name, List<String> childValues) {
        // If parentName is not found, or its subtree is null, the group goes at the top level.
        Map<String, Map> parent = findSubtree(tree, parentName);
        if(parent == null)
            parent = tree;
        Map<String,Map> group = new TreeMap<>();
        parent.put(name, group);
        for(String value : childValues) {
            // Each listed value moves into the group with its subtree, e.g. parent {B:null,
            // C:{D:null}} with [C] becomes {B:null, G:{C:{D:null}}}; a value missing from parent
            // is stored as null.
            group.put(value, parent.remove(value));
        }
        this.names.add(name);
    }
    //***************************************************************************************************************
    public void removeItem(String parentName, String name){
        Map<String, Map> parent = findSubtree(tree, parentName);
        if(parent == null)
            parent = tree;
        // The removed item's children move up one level into its parent, e.g. {G:{C:null}} becomes
        // {C:null}.
        Map<String,Map> item = parent.get(name);
        parent.remove(name);
        //на уровень вверх
        if(item != null)
            parent.putAll(item);
        //удаляем из списка имен
        this.names.remove(name);
    }
    //***************************************************************************************************************
    private Map<String, Map> findSubtree(Map<String,Map> tree, String name){
        if(tree == null)
            return null;
        // The search is depth-first and the first matching key wins; a match whose value is null
        // returns null.
        for(Map.Entry<String,Map> entry : tree.entrySet()){
            if(entry.getKey().equals(name))
                return entry.getValue();
            Map<String, Map> result = findSubtree(entry.getValue(), name);
            if(result != null)
                return result;
        }
        return null;
    }
    //***************************************************************************************************************
}
//-------------------------------------------------------------------------------------------------
