/*
 * Picks a reader by extension: names ending in .ktd get the gzip reader, all others get the direct
 * block reader with the server block size and the given charset.
 */
package klaim.server;

import java.io.IOException;
import java.nio.file.Path;

public abstract class LineReader{

    public abstract String readLine() throws IOException;

    public abstract void close() throws IOException;

    public static LineReader open(Path fileName, String charset) throws IOException{
        if (fileName.toString().endsWith(".ktd")) {
            return new GzipLineReader(fileName);
        } else {
            return new DirectFileReader(fileName, ServerNode.getBlockSize(), charset);
        }
    }
}
