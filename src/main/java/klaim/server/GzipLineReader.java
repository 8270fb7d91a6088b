/*
 * Reads a gzip-compressed file one line at a time as a LineReader. The constructor builds a chain
 * of file, gzip, character and buffered readers, readLine draws from the buffered reader, and
 * close shuts the chain from the outside in.
 */
package klaim.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

public class GzipLineReader extends LineReader {
    FileInputStream fileStream;
    GZIPInputStream gzipStream;
    InputStreamReader reader;
    BufferedReader bufferedReader;

    /**
     * Opening the gzip stream reads its header at once, so a missing file or non-gzip data fails
     * here with an IOException.
     */
    GzipLineReader(Path filePath) throws IOException {
        fileStream = new FileInputStream( filePath.toFile() );
        gzipStream = new GZIPInputStream( fileStream );
        reader = new InputStreamReader(gzipStream);
        bufferedReader = new BufferedReader(reader);
    }

    @Override
    public String readLine() throws IOException {
        // Returns null once the decompressed data is used up.
        return bufferedReader.readLine();
    }

    @Override
    public void close() throws IOException {
        bufferedReader.close();
        reader.close();
        gzipStream.close();
        fileStream.close();
    }
}
