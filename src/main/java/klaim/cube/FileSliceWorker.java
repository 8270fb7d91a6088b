/*
 * Thread that processes every threadCount-th file of the array, beginning at index start. For
 * example, with threadCount 3 and start 1, it handles indices 1, 4 and 7. It processes nothing if
 * Cube.stopped is already set when it runs.
 */
package klaim.cube;

import java.io.File;

class FileSliceWorker extends Thread {

    final short start;
    final File[] files;
    final String tag;
    final Cube owner;

    FileSliceWorker(Cube owner, short start, File[] files, String tag) {
        this.owner = owner;
        this.start = start;
        this.files = files;
        this.tag = tag;
    }

    @Override
    public void run() {
        if (!Cube.stopped) {
            for (int k = this.start; k < files.length; k = k + owner.threadCount) {
                owner.processFile(files[k].toPath(), tag, this.start);
            }
        }
    }

}
