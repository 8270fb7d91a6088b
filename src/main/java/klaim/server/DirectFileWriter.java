package klaim.server;

import com.sun.nio.file.ExtendedOpenOption;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

/**
 * Collects output in one block-sized buffer and writes only whole blocks, as direct I/O requires.
 * close pads the last block with zeros, writes it and truncates the file to the real data length.
 */
public class DirectFileWriter implements Closeable {

    public FileChannel channel;
    public int blockSize;
    ByteBuffer buffer;
    ByteArrayOutputStream gzipBuffer;
    GZIPOutputStream gzip;
    byte[] gzipChunk;
    int gzipChunkLength;

    public DirectFileWriter(Path fileName, boolean clear, int blockSize) {
        try {
            File f = fileName.toFile();
            // clear deletes the old file so writing starts at offset 0.
            if (clear && f.exists()) {
                f.delete();
            }
            this.channel = FileChannel.open(fileName, StandardOpenOption.CREATE, StandardOpenOption.APPEND, ExtendedOpenOption.DIRECT);
            this.blockSize = blockSize;
            this.buffer = ByteBuffer.allocate(blockSize);
            long pos = channel.position();
            // When appending to a file whose length is not a multiple of blockSize, the partial
            // last block is read into the buffer and the channel reopened for writing at that
            // block's start, so the block is rewritten whole. Example: length 10000 and blockSize
            // 4096 give block 8192 and buffer position 1808.
            if (pos % blockSize != 0) { // если позиция начала записи находится внутри блока - надо считать часть блока для последующей дозаписи
                channel.close();
                this.channel = FileChannel.open(fileName, StandardOpenOption.CREATE, StandardOpenOption.READ, ExtendedOpenOption.DIRECT);
                long block = pos - pos % blockSize; // выровнять до блока фс
                channel.position(block);
                channel.read(buffer);
                channel.close();
                this.channel = FileChannel.open(fileName, StandardOpenOption.CREATE, StandardOpenOption.WRITE, ExtendedOpenOption.DIRECT);
                channel.position(block);
            }
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    /**
     * Пишет линию без сжатия
     */
    public void writeLine(String s) throws IOException {
        // getBytes uses the platform default charset.
        byte[] b = (s + "\r\n").getBytes();
        writeBytes(b);
    }

    /**
     * Lines collect in a chunk of at least 3 KB and are compressed in batches. All of them form
     * one gzip stream, finished only in close.
     */
    public void writeGzipLine(String s) throws IOException {
        byte[] b = (s + "\r\n").getBytes();
        int len = b.length;
        if (gzipBuffer == null) {
            gzipBuffer = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(gzipBuffer);
            gzipChunk = new byte[3 * 1024];
        }
        if (gzipChunkLength + len > gzipChunk.length) {// сброс на диск
            gzip.write(gzipChunk, 0, gzipChunkLength);
            writeBytes(gzipBuffer.toByteArray());
            gzipBuffer.reset();
            gzipChunkLength = 0;
            if (len > gzipChunk.length) { // линия длиннее порции - порция растет под нее
                gzipChunk = new byte[len];
            }
        }
        System.arraycopy(b, 0, gzipChunk, gzipChunkLength, len);
        gzipChunkLength += len;
    }

    private void writeBytes(byte[] b) throws IOException {
        if (b.length == 0) return;
        // The test is strictly less, so data that exactly fills the block goes to the flush branch
        // and leaves the buffer empty.
        if (b.length + buffer.position() < blockSize) { // если текущий блок дозаписываем
            buffer.put(buffer.position(), b);
            buffer.position(buffer.position() + b.length);
        } else { // нужно сбросить текущий блок на диск
            // Free room in the block. With block 4096, position 4000 and 200 bytes, 96 complete
            // this block and the other 104 go through the recursive call.
            int skippedFirst = blockSize - buffer.position();
            buffer.put(buffer.position(), b, 0, skippedFirst);
            buffer.position(buffer.position() + skippedFirst);
            buffer.flip();
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            buffer.clear();
            int remain = b.length - skippedFirst;
            if (remain > 0) {
                writeBytes(Arrays.copyOfRange(b, skippedFirst, b.length)); // остаток может занять и следующие блоки
            }
            // если не весь массив байт влез в блок - он уже распределен по следующим блокам и буферу. иначе оставляем буфер пустым
        }
    }

    public void writeLong(long l) {
        try {
            try {
                // putLong throws without writing when fewer than 8 bytes remain, and the value is
                // then split across blocks. A buffer filled exactly is flushed by the next write.
                buffer.putLong(l);
            } catch (BufferOverflowException ignore) { // начало числа дописывает блок, остаток - в следующий
                writeBytes(ByteBuffer.allocate(Long.BYTES).putLong(l).array());
            }
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    public void writeInt(int l) {
        try {
            try {
                buffer.putInt(l);
            } catch (BufferOverflowException ignore) { // начало числа дописывает блок, остаток - в следующий
                writeBytes(ByteBuffer.allocate(Integer.BYTES).putInt(l).array());
            }
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    /**
     * Дописывает буфер целиком в один блок и возвращает позицию начала записи в файле
     */
    public long writeBuffer(ByteBuffer b) throws IOException {
        // b arrives in write mode, is flipped here, and must hold no more than blockSize bytes. If
        // it does not fit in the free room, the block is padded with zeros and written, so b never
        // spans two blocks. The return is b's absolute file offset, and b is cleared for reuse.
        b.flip();
        int free = blockSize - buffer.position();
        if (free < b.limit()) {
            byte[] filler = new byte[free];//добиваем здоровенным нулевым словом блок, если в нем мало места
            buffer.put(buffer.position(), filler);
            buffer.position(blockSize);
            buffer.flip();
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            buffer.clear();
        }
        long position = channel.position() + buffer.position();
        buffer.put(b);
        b.clear();
        return position;
    }

    public void close() throws IOException {
        if (gzip != null) {
            gzip.write(gzipChunk, 0, gzipChunkLength);
            gzipChunkLength = 0;
            gzip.finish();
            byte[] b = gzipBuffer.toByteArray();
            writeBytes(b);
            gzip.close();
            gzipBuffer.close();
        }
        // Real end of data. The zero padding below only completes the block for direct I/O and is
        // cut off by truncate.
        long oldSize = channel.position() + buffer.position(); // буфер уже содержит хвост дописываемого блока
        byte[] filler = new byte[buffer.capacity() - buffer.position()];//добиваем нулями блок до конца
        buffer.put(buffer.position(), filler);
        buffer.position(buffer.capacity());
        buffer.flip();
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
        channel.truncate(oldSize);
        channel.close();
    }

    // пробрасывает проверяемое исключение без объявления в сигнатуре
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
