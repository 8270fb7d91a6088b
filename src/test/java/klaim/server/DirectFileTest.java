package klaim.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Запись и чтение файлов блоками размера ServerNode.getBlockSize(), как у срезов PersistentDimension и фактов генерации */
class DirectFileTest {

    static final int BLOCK = ServerNode.getBlockSize();
    static final int PAIRS = BLOCK / 5; // пары long+int (12 байт) на два с лишним блока: int начнет второй блок, long ляжет на границу второго и третьего

    @TempDir
    Path dir;

    // потоками java.io: после прямого ввода-вывода в том же потоке крупные чтения Files.* ломаются в JDK 17 (выровненный буфер в кэше)
    static byte[] read(Path file) throws Exception {
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            return in.readAllBytes();
        }
    }

    static void write(Path file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            out.write(data);
        }
    }

    @Test
    void readerReadsLongsAndIntsPastBlock() throws Exception {
        Path file = dir.resolve("slice.kcm");
        // Each pair takes 8 + 4 = 12 bytes.
        ByteBuffer data = ByteBuffer.allocate(PAIRS * 12);
        for (int i = 0; i < PAIRS; i++)
            data.putLong(i * 1000003L).putInt(i);
        write(file, data.array());
        DirectFileReader reader = new DirectFileReader(file, BLOCK, "UTF-8");
        for (int i = 0; i < PAIRS; i++) {
            assertEquals(i * 1000003L, reader.readLong());
            assertEquals(i, reader.readInt());
        }
        // At end of file readLong returns null instead of throwing.
        assertNull(reader.readLong());
    }

    @Test
    void lastLineWithoutLineBreak() throws Exception {
        Path file = dir.resolve("shops.csv");
        // Lines end in CRLF; the last line has no break and must still be returned.
        write(file, "id;name\r\n700001;Магазин".getBytes(StandardCharsets.UTF_8));
        DirectFileReader reader = new DirectFileReader(file, BLOCK, "UTF-8");
        assertEquals("id;name", reader.readLine());
        assertEquals("700001;Магазин", reader.readLine());
        assertNull(reader.readLine());
    }

    @Test
    void letterOnBlockBoundary() throws Exception {
        Path file = dir.resolve("shops.csv");
        // BLOCK - 1 one-byte characters put the first byte of the two-byte UTF-8 letter at the
        // block's end and its second byte in the next block.
        String first = "x".repeat(BLOCK - 1) + "Магазин";
        write(file, (first + "\r\nРегион\r\n").getBytes(StandardCharsets.UTF_8));
        DirectFileReader reader = new DirectFileReader(file, BLOCK, "UTF-8");
        assertEquals(first, reader.readLine());
        assertEquals("Регион", reader.readLine());
        assertNull(reader.readLine());
    }

    @Test
    void writerKeepsLongsAndIntsPastBlock() throws Exception {
        Path file = dir.resolve("slice.kcm");
        // true starts the file; false at the second open appends, as the expected text shows.
        DirectFileWriter writer = new DirectFileWriter(file, true, BLOCK);
        for (int i = 0; i < PAIRS; i++) {
            writer.writeLong(i * 1000003L);
            writer.writeInt(i);
        }
        writer.close();
        ByteBuffer data = ByteBuffer.wrap(read(file));
        // The length is exactly PAIRS * 12, so a partly filled last block adds no padding.
        assertEquals(PAIRS * 12, data.limit());
        for (int i = 0; i < PAIRS; i++) {
            assertEquals(i * 1000003L, data.getLong());
            assertEquals(i, data.getInt());
        }
    }

    @Test
    void appendToFileEndingInsideBlock() throws Exception {
        Path file = dir.resolve("Sales_0.csv");
        DirectFileWriter writer = new DirectFileWriter(file, true, BLOCK);
        writer.writeLine("shops;items");
        writer.close();
        writer = new DirectFileWriter(file, false, BLOCK);
        writer.writeLine("700001;100001");
        writer.close();
        // writeLine ends each line with CRLF. The append continues right after a file that ends
        // mid-block.
        assertEquals("shops;items\r\n700001;100001\r\n", new String(read(file)));
    }

    @Test
    void lineLongerThanTwoBlocks() throws Exception {
        Path file = dir.resolve("Sales_0.csv");
        String line = "x".repeat(2 * BLOCK + 10);
        DirectFileWriter writer = new DirectFileWriter(file, true, BLOCK);
        writer.writeLine(line);
        writer.writeLine("y");
        writer.close();
        assertEquals(line + "\r\ny\r\n", new String(read(file)));
    }

    @Test
    void gzipLineLongerThanChunk() throws Exception {
        Path file = dir.resolve("part0.ktd");
        // 4000 characters make the second gzip line longer than the first.
        String line = "a;".repeat(2000);
        DirectFileWriter writer = new DirectFileWriter(file, true, BLOCK);
        writer.writeGzipLine("head");
        writer.writeGzipLine(line);
        writer.close();
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file.toFile()))) {
            assertEquals("head\r\n" + line + "\r\n", new String(in.readAllBytes()));
        }
    }
}
