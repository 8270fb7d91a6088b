/*
 * Fills a dimension from a fixed list of item strings passed to the constructor. An element may
 * end with "=", may carry "@Dim:id" links to items of other dimensions, and may use a "::" or ":"
 * separator to give "id:caption" or "parentId:id:caption". The constructor picks the separator
 * once and requires every element to contain it. load then resets the dimension and adds items in
 * list order, so a parent has to come before its children.
 */
package klaim.cube.loaders;

import java.util.ArrayList;
import java.util.List;

import klaim.cube.CubeModel;
import klaim.cube.Dimension;
import klaim.cube.Dimension.DimensionItem;

//-------------------------------------------------------------------------------------------------
public class DelimitedDimensionLoader implements DimensionLoader{
    private String[] elements;
    private String separator = null;
    //***************************************************************************************************************
    public DelimitedDimensionLoader(String... args){
        // An empty element list is rejected at construction.
        if(args.length<1)
            throw new RuntimeException("Пустой список элементов");
        //определяем разделитель id по первому элементу, где он есть, и проверяем, указан ли он во всех элементах
        this.elements = args;
        for(String item : elements){
            // The separator comes from the first element that has one, looking only at the text
            // before "@". "::" wins when it occurs no later than the first ":", so "a::b" gives
            // "::" and "a:b" gives ":". A separator at index 0 does not count.
            item = item.split("@")[0];
            int dcPosition = item.indexOf("::");
            int scPosition = item.indexOf(":");
            if(dcPosition>0 && (scPosition<0 || scPosition>=dcPosition))
                separator = "::";
            else if(scPosition>0)
                separator = ":";
            if(separator!=null)
                break;
        }
        if(separator!=null)
            for(String item : elements)
                if(!item.split("@")[0].contains(separator))
                    throw new RuntimeException("В значении элемента " + item + " не указан разделитель id " + separator);
    }
    //***************************************************************************************************************
    @Override
    public void load(CubeModel cube,Dimension dimension){
        dimension.reset(cube);
        String name;
        String caption;
        for(String arg : elements){
            // A trailing "=" is removed before parsing.
            boolean nonDeletable = arg.endsWith("=");
            String[] itemsList;
            List<DimensionItem> linkedItems = new ArrayList<>();
            //убираем признак '=' в конце
            if(nonDeletable)
                arg = arg.substring(0,arg.length()-1);
            if(arg.contains("@")){
                itemsList = arg.split("@");
                //название основного значения
                arg = itemsList[0];
                for(int i=1; i<itemsList.length; i++){
                    // Each link has the form "dimensionCaption:itemId" and resolves to an item of
                    // that dimension.
                    String[] hrefItem = itemsList[i].split(":");
                    linkedItems.add(cube.findItemByCaption(hrefItem[0]).getItemById(hrefItem[1]));
                }
            }
            name = arg;
            caption = arg;
            DimensionItem item;
            if(separator!=null){
                // Two parts give a root item (id, caption); three parts give a child of the item
                // whose id is the first part.
                itemsList = arg.split(separator);
                if(itemsList.length>2)
                    item = dimension.addChildItemWithCaption(dimension.getItemById(itemsList[0]),itemsList[1],itemsList[2]);
                else
                    item = dimension.addRootItem(itemsList[0], itemsList[1]);
            }else
                item = dimension.addRootItem(name, caption);
            for(DimensionItem linkedItem : linkedItems)
                item.linkDimension(cube, linkedItem);
        }
    }
    //***************************************************************************************************************
}
//-------------------------------------------------------------------------------------------------
