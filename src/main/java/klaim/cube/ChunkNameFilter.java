/*
 * Filename filter that accepts only names beginning with "chunk"; it consults neither the
 * directory nor the owner.
 */
package klaim.cube;

import java.io.File;
import java.io.FilenameFilter;

class ChunkNameFilter implements FilenameFilter {

    final Cube owner;

    ChunkNameFilter(Cube owner) {
        this.owner = owner;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("chunk");
    }

}
