/*
 * Filename filter that accepts only names ending in ".ktd"; it ignores both the directory and the
 * owner.
 */
package klaim.cube;

import java.io.File;
import java.io.FilenameFilter;

class KtdFileFilter implements FilenameFilter {

    final Cube owner;

    KtdFileFilter(Cube owner) {
        this.owner = owner;
    }

    
    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".ktd");
    }

}
