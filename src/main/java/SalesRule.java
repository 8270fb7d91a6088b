/*
 * A cube rule that, for facts the factory's matchesItem accepts, combines the values at the query
 * offsets of the owned and rented items; other facts go to the cursor at the next position.
 */
import klaim.cube.CubeCursor;
import klaim.cube.CubeQuery;
import klaim.cube.CubeRule;
import klaim.cube.Evaluable;

class SalesRule extends CubeRule {
   final SalesRuleFactory factory;
   final CubeQuery query;
   int ownIndex;
   int rentIndex;
   SalesRule(SalesRuleFactory factory,CubeQuery query){
      this.factory=factory;
      this.query=query;
      // Both indices come from the factory comparing this query with each ownership item, and are
      // fixed for the rule's life.
      this.ownIndex=factory.compare(this.query,factory.ownItem);
      this.rentIndex=factory.compare(this.query,factory.rentItem);
   }

   @Override
   public boolean matches(CubeCursor.FactCursor cursor, int startDimui, int ui) {
      if(!factory.matchesItem(cursor)) return cursor.accepts(startDimui, ui+1);
      return matchesAll(cursor,startDimui,ui, new int[]{ownIndex,rentIndex});
   }

   @Override
   public double valueAt(Evaluable evaluable, CubeCursor.FactCursor cursor, int startDimui, int ui) {
      if(!factory.matchesItem(cursor)) return cursor.valueFor(evaluable, startDimui, ui+1);
      // sales are summed over both ownership items, every other measure takes their difference
      if(evaluable==factory.salesCube.salesRevenue){
         // Owned 300 and rented 100 give 400 for revenue, and 200 for any other measure.
         return valueAtOffset(ownIndex,evaluable,cursor,startDimui,ui)+valueAtOffset(rentIndex,evaluable,cursor,startDimui,ui);
      } else{
         return valueAtOffset(ownIndex,evaluable,cursor,startDimui,ui)-valueAtOffset(rentIndex,evaluable,cursor,startDimui,ui);
      }
   }
}
