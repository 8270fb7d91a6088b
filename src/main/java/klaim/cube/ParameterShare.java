/*
 * Turns a parameter into a share of its group total, a running total, or a running share. Groups
 * are keyed by the item indexes of the chosen base dimensions. Each fact is first passed through
 * accumulate to build the per-key sums. Only after that can the calculator chosen in the
 * constructor run, because it looks up the Totals for each cell's key. The two cumulative modes
 * add to Totals.cumulative on every call. Their results therefore depend on the order cells are
 * calculated in, and each cell must be calculated once.
 */
package klaim.cube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParameterShare extends ComputedIndicator {
    int level;
    Parameter parameter;
    List<Dimension> dimensions = new ArrayList<>();
    /**
     * One Totals per distinct key. Keys are compared by list contents, so a freshly built key
     * finds the entry created during accumulate.
     */
    Map<List<Integer>, Totals> totals = new HashMap<>();
    // ключ итогов, когда измерения группировки не заданы
    List<Integer> emptyKey = new ArrayList<>();

    public enum ShareMode {
        Share,
        CumulTotal,
        CumulTotalShare
    }

    static class Totals {
        double sum;
        double cumulative;
        int count;
    }

    private List<Integer> keyOf(CubeCursor k) {
        // With no base dimensions every cursor maps to the one shared key, so all facts form a
        // single group.
        if (dimensions.isEmpty()) {
            return emptyKey;
        }
        List<Integer> l = new ArrayList<>();
        for (Dimension d : dimensions) {
            l.add(k.getItem(d).index);
        }
        return l;
    }

    public ParameterShare(int level, Parameter p, ShareMode mode, List<Dimension> bases) {
        this.level = level;
        name = "";
        parameter = p;
        dependencies.addAll(p.getDependencies());

        dimensions = bases;
        switch (mode) {
            case Share:
                // For example, a value of 50 in a group summing to 200 gives 25.
                calculator = k -> p.get(k) / totals.get(keyOf(k)).sum * 100;
                break;
            case CumulTotal:
                calculator = new Calculator() {
                    @Override
                    public double calculate(CubeCursor k) {
                        Totals keyTotals = totals.get(keyOf(k));
                        // Values 50 then 30 in one group return 50, then 80.
                        keyTotals.cumulative += p.get(k);
                        return keyTotals.cumulative;
                    }
                };
                break;
            case CumulTotalShare:
                calculator = new Calculator() {
                    @Override
                    public double calculate(CubeCursor k) {
                        Totals keyTotals = totals.get(keyOf(k));
                        keyTotals.cumulative += p.get(k);
                        // With a group sum of 200, values 50 then 30 return 25, then 40.
                        return keyTotals.cumulative / keyTotals.sum * 100;
                    }
                };
                break;

        }
    }

    public void accumulate(CubeCursor.FactCursor r) {
        List<Integer> k = keyOf(r);
        Totals keyTotals = totals.get(k);
        if (keyTotals == null) {
            keyTotals = new Totals();
            totals.put(k, keyTotals);
        }
        double d = r.valueFor(parameter, 0, 0);
        // NaN values are left out of both sum and count.
        if (!Double.isNaN(d)) {
            keyTotals.sum += d;
            keyTotals.count++;
        }
    }

    @Override
    public boolean hasCaption() {
        return true;
    }
}
