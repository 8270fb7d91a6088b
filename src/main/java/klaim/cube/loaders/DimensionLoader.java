/*
 * Serializable callback that receives a cube model and one of its dimensions to load.
 */
package klaim.cube.loaders;

import java.io.Serializable;

import klaim.cube.CubeModel;
import klaim.cube.Dimension;

public interface DimensionLoader extends Serializable {

    void load(CubeModel cube, Dimension dimension);

}
