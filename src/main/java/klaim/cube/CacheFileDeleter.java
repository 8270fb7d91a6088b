/*
 * Walks a directory tree and deletes each file whose name matches the glob *.kfd. If such a file
 * still exists after the delete attempt, the walk stops with an IOException; otherwise it
 * continues.
 */
package klaim.cube;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class CacheFileDeleter extends SimpleFileVisitor {

    public FileVisitResult deleteIfCache(Path file, BasicFileAttributes attrs) throws IOException {
        // Only the last path element is matched, so the directory names in the path play no part
        // in the test.
        if (FileSystems.getDefault().getPathMatcher("glob:*.kfd").matches(file.getFileName())) {
            file.toFile().delete();
            if (file.toFile().exists()) {
                throw new java.io.IOException("Cannot delete cache file "+file+", caching won't be available!");
            }
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
        return deleteIfCache((Path)file, attrs);
    }

}
