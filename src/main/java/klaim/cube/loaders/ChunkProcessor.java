/*
 * Serializable callback that receives a cube plus day, slot and column values.
 */
package klaim.cube.loaders;

import java.io.Serializable;

import klaim.cube.Cube;

public interface ChunkProcessor extends Serializable {

    void process(Cube cube, int day, int slot, int column);

}
