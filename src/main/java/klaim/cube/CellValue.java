/*
 * Computes one cell value of a cube query. The constructor splits the query's row and column
 * pointers into the one that matches the cell's dimension, which sets a base offset, and the other
 * rules, or else hands the cell to an exploding filter's fallback. It also settles the period: a
 * fixed period item is moved into the fact cursor as an iterator. get then either reads the value
 * from the incoming cursor or walks the rules to an index in its own cursor, and multiplies the
 * result by scale.
 */
package klaim.cube;

import java.util.ArrayList;
import java.util.List;

public class CellValue  implements Evaluable {
    CubeQuery query;
    Parameter parameter;
    Dimension.BitmaskItem period;
    transient Dimension.DimensionItem dimension;
    ItemPointer matchedRule;
    List<ItemPointer> rules=new ArrayList<>();
    CubeCursor.FactCursor cell;
    /**
     * Base index for get: stride times (coefficient - 1), so stride 4 and coefficient 3 give 8.
     */
    int offset;
    /**
     * When set, get returns the fallback's value from the incoming cursor, without scaling.
     */
    CellValue fallback;
    int scale;

    CellValue(Cube source,CubeQuery q,Dimension.DimensionItem co,long[] bits, Parameter p, int scale){
        CubeModel dataModel= source.model;
        this.scale=scale;
       query=q;
        cell= new CubeCursor.FactCursor(q);
        dimension=co;
        //TODO не брать явно указанное условие периода
        if (co!=null && co.getDimension().isPeriodic()){
            period= (Dimension.BitmaskItem) co;
        }
        if (p!=null){
            //TODO переопределяющее условие для периода из этого правила
            if (p instanceof CubeMeasure){
                if (query.accumulators!=null
                        && query.accumulators[((CubeMeasure) p).registryIndex]!=null){
                    query.accumulators[((CubeMeasure) p).registryIndex].prepare(source);
                }
            }
        }
        for (var k:q.rowPointers){
            if (co!=null && k.item.getDimension()==co.getDimension()){
                matchedRule=k;
                offset=matchedRule.stride*(co.getCoefficient(matchedRule.slot,matchedRule.depth)-1);
                continue;
            }
            if (co==null || !(k instanceof ExplodeFilter)){
                rules.add(k);
                continue;
            }
            ExplodeFilter filter=(ExplodeFilter)k;
            this.fallback=filter.explode(source,q,co.getDimension(),bits,p,scale);
            if (this.fallback!=null){
               //находим ровно одну комбинацию детализации
                break;
            }
        }
        for (var k:q.colPointers){
            if (co!=null && k.item.getDimension()==co.getDimension()){
                matchedRule=k;
                offset=matchedRule.stride*(co.getCoefficient(matchedRule.slot,matchedRule.depth)-1);
                continue;
            }
            if (co==null || !(k instanceof ExplodeFilter)){
                rules.add(k);
                continue;
            }
            ExplodeFilter filter=(ExplodeFilter)k;
            this.fallback=filter.explode(source,q,co.getDimension(),bits,p,scale);
            if (this.fallback!=null){
                break;
            }
        }
        if (this.fallback==null){
            cell= new CubeCursor.FactCursor(q);
            if (period==null){
                if (q.allPeriodBits==null){
                        cell.data=dataModel.period.iteratorOf(dataModel.period.getAllItem(),bits);
                }
            } else if (period.fixed) {
                    cell.data=dataModel.period.iteratorOf(period,q.allPeriodBits);
                    // Clearing period stops get from calling prepare, because the fixed period
                    // already sits in the cursor's iterator.
                    period = null;
            }
        }
        parameter=p;

    }
    @Override
    public double get(CubeCursor.FactCursor curs) {
        if (parameter==null){
            // With no parameter the cell shows a position rather than a measure: the cursor index,
            // or the index of its item in the cell's dimension, times scale.
            return dimension==null? curs.getIndex()*scale: curs.getItem(dimension.getDimension()).index*scale;
        }
        if (this.fallback!=null){
            return curs.valueFor(this.fallback,0,0);
        }
        if (query==curs.query){
            return curs.valueFor(parameter,0,0)*scale;
        }
        //сдвиг индекса по правилам, не совпавшим с измерением ячейки
        int i=offset;
        // Each rule may move the index; a negative result from accumulate keeps the previous
        // index.
        for (ItemPointer p:rules) {
            int j = p.accumulate(curs, i);
            if (j>=0){
                i=j;
            }
        }
        if (period!=null){
            cell.prepare(period);
        }
        cell.setCurIndex(i);
        return cell.valueFor(parameter,0,0)*scale;
    }

    @Override
    public Parameter asExpression() {
        return parameter;
    }

}
