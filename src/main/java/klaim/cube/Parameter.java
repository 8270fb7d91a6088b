/*
 * Base for named numeric values evaluated per CubeCursor: each one registers itself in a CubeModel
 * by index on construction, and registerName then gives it the name of the model field that holds
 * it.
 */
package klaim.cube;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Произвольное многомерное значение числового типа.
 */
public abstract class Parameter implements Serializable, Evaluable {

    int index;

    public String name;

    public String caption;

    PeriodDimension.PeriodAggregator aggregator;

    Parameter(){
    }

    Parameter(CubeModel cm, String caption){
        this.caption = caption;
        // The index is the map's current size, so the first parameter gets 0, the next gets 1, and
        // so on.
        index = cm.parametersById.size();
        cm.parametersById.put(index, this);
    }

    void registerName(CubeModel cm){
        for (Field f : cm.getClass().getDeclaredFields()) {
            try {
                f.setAccessible(true); // подавление проверки прав доступа к private полям
                // Matched by identity; if several fields hold this parameter, each name is
                // registered and the last one found stays in name.
                if (f.get(cm) == this) {
                    name = f.getName();
                    cm.parametersByName.put(name, this);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

    }


    /**
     * Получение значения параметра по разрезу.
     */
    public abstract double get(CubeCursor ec);

    Set<Variable> getSources() {
        Set<Variable> result = new HashSet<>();
        // With the base getDependencies this yields just this parameter when it is itself a
        // Variable, and an empty set otherwise.
        for (Parameter p : getDependencies())
            if (p instanceof Variable)
                result.add((Variable) p);
        return result;
    }

    Set<Parameter> getDependencies() {
        return new HashSet<>(Arrays.asList(this));
    }

    @Override
    public String toString()
    {
        return name+"("+caption+")";
    }

    public boolean hasCaption()
    {
        return caption != null && !caption.isEmpty();
    }


}
