package klaim.cube.loaders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.channels.Channels;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.zip.GZIPOutputStream;

import klaim.cube.Cube;
import klaim.cube.Dimension;
import klaim.cube.Parameter;

/**
 * @brief Класс для записи строки v в сегмент {@link Dimension.BitmaskItem} по
 * ключу k.
 *
 * Всегда следует закрывать все писатели после завершения каждой загрузки!
 *
 */
public class EtlWriter {

    /**
     * One writer per node. Only the local entry is set here.
     */
    EtlWriter[] nodes;
    PrintStream[][] streams;
    File dir;
    String header;
    int totalSlots;//всего слотов на всех узлах
    int slotsPerNode;
    DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public EtlWriter(Cube cube) {
        //распределим запись по всем узлам (на каждом узле создаётся свой EtlWriter)
        totalSlots = cube.threadCount * 100;
        // Ceiling division, e.g. threadCount 4 and nodeCount 3 give 400 slots and 134 per node, so
        // the nodes hold 134, 134 and 132 slots.
        slotsPerNode = (totalSlots + cube.nodeCount - 1) / cube.nodeCount;

        // One stream per local slot. The second index is always 0.
        streams = new PrintStream[slotsPerNode][1];//один поток только
        String pref = cube.dataPath + File.separator + cube.model.getName() + File.separator;
        dir = Paths.get(pref + File.separator + "etl").toFile();
        if (!dir.exists()) {
            // mkdir creates only the last level, so the model folder under dataPath must already
            // exist.
            dir.mkdir();
        }
        for (int i = 0; i < slotsPerNode; i++) {
            File chunkDir = Paths.get(dir.getPath() + File.separator + "chunk" + i).toFile();
            if (!chunkDir.exists()) {
                chunkDir.mkdir();
            }
        }
        // The header column order is period, key dimensions, parameter dimensions, then value
        // sets, and records must follow the same order.
        header = cube.model.getPeriod().name;
        for (Dimension d : cube.model.getKeyDimensions()) {
            header += (Cube.columnSeparator + d.name);
        }
        for (Dimension d : cube.model.getParameterDimensions()) {
            header += (Cube.columnSeparator + d.name);
        }
        for (Parameter p : cube.model.getValueSets()) {
            header += (Cube.columnSeparator + p.name);
        }

        nodes = new EtlWriter[cube.nodeCount];
        nodes[cube.localNode] = this;
    }

    public File getDirectory() {
        return dir;
    }

    //выбираем узел и слот в нём и пишем туда
    public void writeRecord(Dimension.BitmaskItem column, String key, String record) throws Exception {
        // Taking the remainder before abs keeps the slot in 0..totalSlots-1, even for
        // Integer.MIN_VALUE. E.g. hash -1234 gives -34, so slot 34. A key always lands in the same
        // slot.
        int slot = Math.abs(key.hashCode() % totalSlots);
        // With 134 slots per node, slot 399 goes to node 2, local slot 131.
        int nodeIndex = slot / slotsPerNode;
        EtlWriter node = nodes[nodeIndex];
        // The file is named after the column caption, normalized to yyyy-MM-dd when the dimension
        // has a date format, so one day maps to one file.
        String day = column.getCaption();
        if (column.getOwnerDimension().hasDateFormat()) {
            LocalDate date1 = LocalDate.parse(day, column.getOwnerDimension().getDateFormatter());
            day = dateFormat.format(date1);//переводим день для этого файла к единой системе написания
        }
        node.writeSlot(slot % slotsPerNode, column.getIndex(), day, record);
    }

    //закрываем текущие файлы на всех узлах
    public void flush(Dimension.BitmaskItem column) {
        // Closes every open file on every node. The next write to a slot recreates its file, so
        // writing the same partition again after a flush replaces its earlier rows.
        for (EtlWriter n : nodes) {
            n.closeSlot(column.getIndex());
        }
    }

    protected void closeSlot(int column) {
        int thread = 0;
        for (PrintStream[] row : streams) {
            if (row[thread] != null) {
                writeLine(row[thread], null);//закрываем прошлый файл
                row[thread] = null;//и сбрасываем его
            }
        }
    }

    //синхронизируем запись, чтобы несколько потоков могли одновременно добавлять строчки в один файл
    private void writeLine(PrintStream stream, String line) {
        synchronized (stream) {
            if (line != null) {
                stream.println(line);//пишем строку сюда
            } else {
                stream.flush();//сохранили
                stream.close();//закрываем файл
            }
        }
    }

    //Для финального закрытия всех писателей.
    public void closeAll() {
        // Not synchronized, so call it only after all writes have finished.
        for (PrintStream[] row : streams) {
            for (int i = 0; i < row.length; i++) {
                if (row[i] != null) {
                    row[i].flush();
                    row[i].close();//закрываем файл
                    row[i] = null;
                }
            }
        }
    }

    protected void writeSlot(int slot, int column, String partition, String record) throws Exception {
        int thread = 0;

        PrintStream stream = streams[slot][thread];
        if (stream == null) {
            // Only this slot's row is locked, so other slots can open files at the same time.
            synchronized (streams[slot]) {//берём лок только на этот слот, чтобы другие слоты могли одновременно заполняться
                stream = streams[slot][thread];//повторная проверка внутри синхронизации
                if (stream == null) {
                    File csv = Paths.get(dir.getPath() + File.separator + "chunk" + slot + File.separator + partition + ".ktd").toFile();
                    // An old file is deleted so that it holds only this load's rows.
                    if (csv.exists()) {
                        csv.delete();
                    }
                    if (csv.exists()) {
                        //если файл удалить не получилось, то все дальнейшие данные в него будут добавлены
                        throw new Exception("Cannot clear file " + csv.getPath());
                    }
                    if (!csv.createNewFile()) {
                        //если файл создать не получилось, совсем плохо
                        throw new Exception("Cannot create file " + csv.getPath());
                    }
                    //Открываем новый файл
                    stream = new PrintStream(new GZIPOutputStream(Channels.newOutputStream(
                            Channels.newChannel(new FileOutputStream(csv)))));
                    // The file is gzip-compressed, and the header is always its first line.
                    stream.println(header);//первой строкой пишем заголовок
                    streams[slot][thread] = stream;
                }
            }
        }

        //финальная запись
        writeLine(stream, record);
    }

}
