/*
 * Resolves the owned and rented ownership items once by caption, then hands them to a new
 * SalesRule for each query.
 */
import klaim.cube.CubeQuery;
import klaim.cube.CubeRule;
import klaim.cube.Dimension;

class SalesRuleFactory extends CubeRule.RuleFactory {
   final SalesCube salesCube;
   Dimension.DimensionItem ownItem;
   Dimension.DimensionItem rentItem;
   SalesRuleFactory(SalesCube cube){
      this.salesCube=cube;
      ownItem=salesCube.ownershipDim.findItemByCaption("собст.");
      rentItem=salesCube.ownershipDim.findItemByCaption("аренд.");
   }
   @Override
   public CubeRule create(CubeQuery query) {
      return new SalesRule(this,query);
   }

}
