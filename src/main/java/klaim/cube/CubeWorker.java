/*
 * Thread that loads part k of a cube query by passing its stored arguments, with the k-th entry of
 * maps, to the owner's loadPart. Any exception is added to the errors list, which can be shared,
 * instead of escaping the thread. Failures therefore appear only in that list, and callers must
 * check it.
 */
package klaim.cube;

import java.util.List;
import java.util.Map;

class CubeWorker extends Thread {

    final int k;
    final CubeQuery project;
    final List files;
    final Dimension dimension;
    /**
     * Holds one map per part; run hands only maps[k] to loadPart.
     */
    final Map[] maps;
    final String name;
    final Map lookup;
    final List results;
    final Map keys;
    final Map values;
    final int[][] matrix;
    final List errors;
    final Cube owner;

    CubeWorker(Cube owner, int k, CubeQuery project, List files, Dimension dimension, Map[] maps, String name, Map lookup, List results, Map keys, Map values, int[][] matrix, List errors) {
        this.owner = owner;
        this.k = k;
        this.project = project;
        this.files = files;
        this.dimension = dimension;
        this.maps = maps;
        this.name = name;
        this.lookup = lookup;
        this.results = results;
        this.keys = keys;
        this.values = values;
        this.matrix = matrix;
        this.errors = errors;
    }

    @Override
    public void run() {
        try {
            owner.loadPart(k, project, files, dimension, this.maps[k], name, lookup, results, keys, values, matrix);
        } catch (Exception ex) {
            errors.add(ex);
        }
    }

}
