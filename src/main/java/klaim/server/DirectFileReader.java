package klaim.server;

import com.sun.nio.file.ExtendedOpenOption;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Reads a file with direct I/O in block-sized pieces and splits lines on "\r\n" only. readLine,
 * readLong and readInt share one buffer and channel position, so a reader serves only one of these
 * modes.
 */
public class DirectFileReader extends LineReader {

    public FileChannel channel;
    String charset;
    int blockSize;
    public ByteBuffer buffer;
    long blockStart; // начало последнего прочитанного блока
    String[] pendingLines;
    int lineIndex;
    int lineCount;
    CharsetDecoder decoder;
    byte[] tail; // байты символа, разрезанного границей блока

    public DirectFileReader(Path fileName, int blockSize, String charset) {
        try {
            this.channel = FileChannel.open(fileName, StandardOpenOption.READ, ExtendedOpenOption.DIRECT);
            this.charset = charset;
            this.blockSize = blockSize;
            this.buffer = ByteBuffer.allocate(blockSize);
            // -1 marks no block cached, so the first blockOffset call always reads.
            this.blockStart = -1;
            pendingLines = new String[0];
            lineIndex = 0;
            lineCount = 0;
            // Malformed or unmappable bytes become replacement characters instead of raising an
            // error.
            decoder = Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
            tail = new byte[0];
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    /**
     * Читает блок, содержащий offset, и возвращает смещение внутри этого блока
     */
    public long blockOffset(long offset) throws IOException {
        // Rounds down to the block start: blockSize 4096 and offset 10000 give block 8192 and
        // return 1808. The positional read leaves the channel position untouched, and an unchanged
        // block is not read again.
        long block = offset / blockSize * blockSize;
        if (block != blockStart) {
            blockStart = block;
            buffer.clear();
            channel.read(buffer, blockStart);
            buffer.flip();
        }
        return offset - blockStart;
    }

    /**
     * Не поддерживается смена курсора. То есть после Long нельзя использовать String
     */
    @Override
    public String readLine() throws IOException {
        // если есть подготовленные линии чтения - возвращаем, точно зная, что последних несколько линий файла могут быть некорректными
        if (lineIndex < lineCount) {
            return pendingLines[lineIndex++];
        }
        // подготовленных линий нет. проверим, можно ли прочитать данные
        if (channel.position() >= channel.size()) {
            // At end of file the held-back unterminated line at pendingLines[lineCount] is
            // released by counting it in.
            if (lineCount < pendingLines.length) { // последняя линия файла без перевода строки
                lineCount++;
                return readLine();
            }
            channel.close();
            return null;
        }
        // данные еще остались. читаем
        channel.read(buffer);
        buffer.flip();
        byte[] buf;
        // The last read may fill only part of the buffer, and copying exactly limit bytes keeps
        // the bytes past it out of decoding.
        if (channel.position() == channel.size()) { // если последняя порция данных буфера - копируем их в новый массив
            buf = new byte[buffer.limit()];
            System.arraycopy(buffer.array(), 0, buf, 0, buffer.limit());
        } else {
            buf = buffer.array();
        }
        ByteBuffer bytes = ByteBuffer.allocate(tail.length + buf.length).put(tail).put(buf).flip();
        CharBuffer chars = CharBuffer.allocate(bytes.limit());
        // endOfInput is true only for the last block, so the bytes of a character cut by the block
        // boundary stay in bytes and become the tail.
        decoder.decode(bytes, chars, channel.position() == channel.size()); // неполный символ в конце блока остается в bytes
        tail = new byte[bytes.remaining()];
        bytes.get(tail);
        String s = chars.flip().toString();
        // The unfinished line held back from the previous block is joined to the start of this
        // text.
        if (lineCount < pendingLines.length) {
            s = pendingLines[lineCount] + s;
        }
        if (s.endsWith("\r\n")) {
            lineCount = 1; // последняя линия завершена переводом строки, считаем ее прочитанной
        } else {
            lineCount = 0; // последняя линия недочитана, имеем право ее еще дочитать
        }
        pendingLines = s.split("\r\n");
        lineIndex = 0;
        // split drops trailing empty strings. "a\r\nb" gives ["a","b"] with lineCount 1 and "b"
        // held back, while "a\r\nb\r\n" gives the same array with lineCount 2.
        lineCount += pendingLines.length - 1; // последняя линия любой строки - оборвана, ее еще надо дочитать
        return readLine();
    }

    /**
     * Values are big-endian, the ByteBuffer default. The first call fills the buffer, and at end
     * of file the channel is closed and null returned.
     */
    public Long readLong() {
        try {
            if (!channel.isOpen()) return null;
            if (channel.position() == 0) {
                channel.read(buffer);
                buffer.flip();
            }
            try {
                return buffer.getLong();
            } catch (BufferUnderflowException ignore) {
                if (channel.position() >= channel.size()) {
                    channel.close();
                    return null;
                } else { // начало числа в конце блока, остаток - в начале следующего
                    // For a value cut by the block end, the bytes left go first (say 3) and the
                    // other 5 come from the next block.
                    ByteBuffer value = ByteBuffer.allocate(Long.BYTES).put(buffer);
                    buffer.clear();
                    channel.read(buffer);
                    buffer.flip();
                    buffer.get(value.array(), value.position(), value.remaining());
                    return value.getLong(0);
                }
            }
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    public Integer readInt() {
        try {
            if (!channel.isOpen()) return null;
            if (channel.position() == 0) {
                channel.read(buffer);
                buffer.flip();
            }
            try {
                return buffer.getInt();
            } catch (BufferUnderflowException ignore) {
                if (channel.position() >= channel.size()) {
                    channel.close();
                    return null;
                } else { // начало числа в конце блока, остаток - в начале следующего
                    ByteBuffer value = ByteBuffer.allocate(Integer.BYTES).put(buffer);
                    buffer.clear();
                    channel.read(buffer);
                    buffer.flip();
                    buffer.get(value.array(), value.position(), value.remaining());
                    return value.getInt(0);
                }
            }
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    // пробрасывает проверяемое исключение без объявления в сигнатуре
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets a checked exception pass unwrapped, and the RuntimeException return
        // type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
