/*
 * Defines a sales cube whose fields, in declaration order, build date dimensions, shop and item
 * key dimensions with attribute sub-dimensions, fixed-list attributes, stored measures and two
 * computed markup percentages. PromoDimension derives a yes/no item for each cell from the shop
 * format, the promo type and the markup percent, so its init must resolve those items by caption
 * before getItem is used.
 */
import java.util.Arrays;
import java.util.List;

import klaim.cube.AllDimension;
import klaim.cube.CubeCursor;
import klaim.cube.ComputedIndicator;
import klaim.cube.CubeModel;
import klaim.cube.Dimension;
import klaim.cube.AbstractDimension;
import klaim.cube.ItemDimension;
import klaim.cube.KeyDimension;
import klaim.cube.ParameterDimension;
import klaim.cube.PeriodDimension;
import klaim.cube.SubDimension;
import klaim.cube.Variable;
import klaim.cube.loaders.CsvDimensionLoader;
import klaim.cube.loaders.DelimitedDimensionLoader;

public class SalesCodeDimCube extends CubeModel {

   PeriodDimension periodDim=PeriodFactory.create(this,"",new CsvDimensionLoader("cubes/TestSales/days.csv"));
   AllDimension dateDim=AllItemFactory.create(this,"Даты",new CsvDimensionLoader("cubes/TestSales/days.csv"));
   KeyDimension shopsDim=BaseKeyFactory.create(this,"Магазины",new CsvDimensionLoader("cubes/TestSales/shops.csv"));
   SubDimension regionsDim=AttributeFactory.create(this,"Регионы",shopsDim, null);
   SubDimension citiesDim=AttributeFactory.create(this,"Города",shopsDim, null);
   SubDimension supervisorsDim=AttributeFactory.create(this,"Супервайзеры",shopsDim, null);
   KeyDimension itemsDim=BaseKeyFactory.create(this,"Товары",new CsvDimensionLoader("cubes/TestSales/items.csv"));
   SubDimension categoryDim=AttributeFactory.create(this,"Категория",itemsDim, null);
   SubDimension groupDim=AttributeFactory.create(this,"Группа",itemsDim, null);
   SubDimension subgroupDim=AttributeFactory.create(this,"Подгруппа",itemsDim, null);
   SubDimension suppliersDim=AttributeFactory.create(this,"Поставщики",itemsDim, new CsvDimensionLoader("cubes/TestSales/suppliers.csv"));
   /**
    * PromoDimension.init looks up the captions "макси" and "стандарт", so renaming them here stops
    * those lookups matching these items.
    */
   SubDimension formatsDim=AttributeFactory.create(this,"Форматы",shopsDim, new DelimitedDimensionLoader("1:макси","2:стандарт","3:мини","4:микро","5:нано"));
   SubDimension locationDim=AttributeFactory.create(this,"Месторасположение",shopsDim, new DelimitedDimensionLoader("1:центр","2:спальный","3:рабочий","4:парковый"));
   SubDimension roomTypesDim=AttributeFactory.create(this,"Типы помещений",shopsDim, new DelimitedDimensionLoader("1:отд.здание","2:1-й эт.","3:2-й эт."));
   SubDimension ownershipDim=AttributeFactory.create(this,"Принадлежность",shopsDim, new DelimitedDimensionLoader("1:собст.","2:аренд."));
   Variable salesRevenue=new Variable(this,"Продажи, р",null);
   Variable salesUnits=new Variable(this,"Продажи, шт",null);
   /**
    * Only cells whose promo type has the caption "нет", resolved in init, can be flagged.
    */
   ParameterDimension promoTypeDim=ParameterFactory.create(this,"Тип промо",new DelimitedDimensionLoader("1:нет","2:5-10%","3:11-20%","4:21-30%","5:31-40%","6:>40%"));
   /**
    * Captions "Да" and "Нет" must stay, since init resolves the returned items by them.
    */
   ItemDimension promoFlagDim=DimensionFactory.create(this,"Нет промо макси или стандарт",new DelimitedDimensionLoader("1:Да","0:Нет"),new PromoDimension());
   Variable promoDiscountRevenue=new Variable(this,"Промо скидка, р",null);
   Variable markupRevenue=new Variable(this,"Наценка, р",null);
   Variable purchaseQtyDim=new Variable(this,"Кол-во покуп.",null);
   Variable stockRevenue=new Variable(this,"Остаток, р",period.avgPeriod);
   /**
    * Each indicator takes its compute method plus the three variables that method reads.
    */
   ComputedIndicator markupPercent=new ComputedIndicator(this,"Наценка, %",this::computeMarkupPercent,salesRevenue,promoDiscountRevenue,markupRevenue);
   ComputedIndicator markupNoDiscountPercent=new ComputedIndicator(this,"Наценка б/скидки, %",this::computeMarkupNoDiscountPercent,salesRevenue,promoDiscountRevenue,markupRevenue);
   /**
    * Holds no state until init runs; getItem compares items by reference, so it relies on the
    * exact objects init resolved.
    */
   class PromoDimension extends AbstractDimension{
      List<Dimension> dimensions;
      Dimension.DimensionItem noPromoItem;
      Dimension.DimensionItem maxItem;
      Dimension.DimensionItem standardItem;
      Dimension.DimensionItem promoYesItem;
      Dimension.DimensionItem promoNoItem;

      @Override
      public List getAllBaseDimensions() {
         return dimensions;
      }

      // "yes" for max/standard shops without promo whose markup exceeds 10%
      @Override
      public Dimension.DimensionItem getItem(Dimension dimension, CubeCursor cursor) {
         // Short-circuiting computes markupPercent only for maxi or standard shops with no promo;
         // a standard shop at 12% markup gives "Да", at exactly 10% gives "Нет".
         if((cursor.getItem(formatsDim)==maxItem || cursor.getItem(formatsDim)==standardItem) && cursor.getItem(promoTypeDim)==noPromoItem && markupPercent.get(cursor)>10.0) return promoYesItem;
         return promoNoItem;
      }
      @Override
      public void init(CubeModel cube) {
         maxItem=formatsDim.findItemByCaption("макси");
         standardItem=formatsDim.findItemByCaption("стандарт");
         noPromoItem=promoTypeDim.findItemByCaption("нет");
         promoYesItem=promoFlagDim.findItemByCaption("Да");
         promoNoItem=promoFlagDim.findItemByCaption("Нет");
         dimensions= Arrays.asList(formatsDim,promoTypeDim,promoFlagDim);
      }
   }

   public SalesCodeDimCube() {
      // The loader is not stored, so any effect comes from its constructor with this cube and the
      // pattern glob:Sales_*.
      new NamedLoader(this, "glob:Sales_*");

   }

   @Override
   public String getName() {
      return "TestSales_codeDim";
   }

   private double computeMarkupNoDiscountPercent(CubeCursor cell){
      // Sales 1200, markup 150, discount 50 gives 200/1000*100 = 20.
      return (markupRevenue.get(cell)+promoDiscountRevenue.get(cell))/(salesRevenue.get(cell)-markupRevenue.get(cell)-promoDiscountRevenue.get(cell))*100;
   }
   private double computeMarkupPercent(CubeCursor cell){
      // Counts markup alone: 150/1000*100 = 15; when markup plus discount equals sales the double
      // division gives Infinity or NaN.
      return markupRevenue.get(cell)/(salesRevenue.get(cell)-markupRevenue.get(cell)-promoDiscountRevenue.get(cell))*100;
   }

}
