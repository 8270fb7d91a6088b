/*
 * Adds to a caller-supplied list each file found during a tree walk that meets three tests: its
 * name matches the glob pattern, its parent path string equals directory, and the chunk number in
 * its path lies within the owner's minChunk..maxChunk range, both ends included. The number is
 * parsed from the full path text.
 */
package klaim.cube;

import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

class ChunkFileCollector extends SimpleFileVisitor {

    final String pattern;
    final String directory;
    final List matches;
    final Cube owner;

    ChunkFileCollector(Cube owner, String pattern, String directory, List matches) {
        this.owner = owner;
        this.pattern = pattern;
        this.directory = directory;
        this.matches = matches;
    }

    public FileVisitResult collectMatching(Path file, BasicFileAttributes attrs) {
        // The parent must equal directory exactly, so only files sitting directly inside that
        // directory are kept.
        if (FileSystems.getDefault().getPathMatcher(pattern).matches(file.getFileName()) && file.toFile().getParent().equals(directory)) {
            //проверяем, что номер чанка в файле не менее minChunk и не более maxChunk
            String chunkNumStr = file.toString();
            // For a path ending in "chunk_12.kfd", the text between the last "_" and the last "."
            // parses to 12; with no dot at all, the number runs to the end of the text.
            int afterName = chunkNumStr.lastIndexOf(".");
            if (afterName < 0) {
                afterName = chunkNumStr.length();
            }
            int start = chunkNumStr.lastIndexOf("_");
            if (start < afterName) {
                int num = Integer.parseInt(chunkNumStr.substring(start + 1, afterName));
                if (num >= owner.minChunk && num <= owner.maxChunk) {
                    matches.add(file.toFile());
                }
            }
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) {
        return collectMatching((Path)file, attrs);
    }

}
