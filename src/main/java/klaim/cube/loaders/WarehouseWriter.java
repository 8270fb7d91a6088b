package klaim.cube.loaders;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import klaim.cube.Cube;
import klaim.cube.Dimension;
import klaim.cube.Parameter;
import klaim.server.DirectFileWriter;
import klaim.server.ServerNode;

/**
 * @brief Класс для записи строки v в сегмент {@link Dimension.BitmaskItem} по
 * ключу k.
 *
 * Всегда следует закрывать все писатели после завершения каждой загрузки!
 *
 */
public class WarehouseWriter {

    /**
     * One writer per node. Only the local entry is set here.
     */
    WarehouseWriter[] nodes;
    DirectFileWriter[][] writers;
    File dir;
    String header;
    int totalSlots;//всего слотов на всех узлах
    int slotsPerNode;
    DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public WarehouseWriter(Cube cube) {
        //распределим запись по всем узлам (на каждом узле создаётся свой WarehouseWriter)
        totalSlots = cube.threadCount * 20;
        // Ceiling division, e.g. threadCount 4 and nodeCount 3 give 80 slots and 27 per node, so
        // the nodes hold 27, 27 and 26 slots.
        slotsPerNode = (totalSlots + cube.nodeCount - 1) / cube.nodeCount;

        // One writer per local slot. The second index is always 0.
        writers = new DirectFileWriter[slotsPerNode][1];//один поток только
        String pref = cube.dataPath + File.separator + cube.model.getName() + File.separator;
        dir = Paths.get(pref + File.separator + "dwh").toFile();
        if (!dir.exists()) {
            // mkdir creates only the "dwh" level, so the model folder under dataPath must already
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

        nodes = new WarehouseWriter[cube.nodeCount];
        nodes[cube.localNode] = this;
    }

    public File getDirectory() {
        return dir;
    }

    //выбираем узел и слот в нём и пишем туда
    public void writeRecord(Dimension.BitmaskItem column, String key, String record) throws Exception {
        // Taking the remainder before abs keeps the slot in 0..totalSlots-1. E.g. hash -1234 with
        // 80 slots gives -34, so slot 34. A key always lands in the same slot.
        int slot = Math.abs(key.hashCode() % totalSlots);
        // With 27 slots per node, slot 79 goes to node 2, local slot 25.
        int nodeIndex = slot / slotsPerNode;
        WarehouseWriter node = nodes[nodeIndex];
        // The file is named after the column caption, normalized to yyyy-MM-dd when the dimension
        // has a date format, so one day maps to one file.
        String day = column.getCaption();
        if (column.getOwnerDimension().hasDateFormat()) {
            LocalDate date1 = LocalDate.parse(day, column.getOwnerDimension().getDateFormatter());
            day = dateFormat.format(date1);//переводим день к единой системе написания
        }
        node.writeSlot(slot % slotsPerNode, column.getIndex(), day, record);
    }

    //закрываем текущие файлы на всех узлах
    public void flush(Dimension.BitmaskItem column) throws IOException {
        // Closes every open file on every node. The next write to a slot recreates its file, so
        // writing the same partition again after a flush replaces its earlier rows.
        for (WarehouseWriter n : nodes) {
            n.closeSlot(column.getIndex());
        }
    }

    protected void closeSlot(int column) throws IOException {
        int thread = 0;
        for (DirectFileWriter[] row : writers) {
            if (row[thread] != null) {
                writeLine(row[thread], null);//закрываем прошлый файл
                row[thread] = null;//и сбрасываем его
            }
        }
    }

    //синхронизируем запись, чтобы несколько потоков могли одновременно добавлять строчки в один файл
    private void writeLine(DirectFileWriter writer, String line) throws IOException {
        synchronized (writer) {
            if (line != null) {
                writer.writeGzipLine(line);//пишем строку сюда
            } else {
                writer.close();//закрываем файл
            }
        }
    }

    //Для финального закрытия всех писателей.
    public void closeAll() throws IOException {
        // Not synchronized, so call it only after all writes have finished.
        for (DirectFileWriter[] row : writers) {
            for (int i = 0; i < row.length; i++) {
                if (row[i] != null) {
                    row[i].close();//закрываем файл
                    row[i] = null;//и сбрасываем его
                }
            }
        }
    }

    protected void writeSlot(int slot, int column, String partition, String record) throws Exception {
        int thread = 0;
        //для каждого потока свой партишн, пока используется один поток
        String partName = "part" + thread;

        DirectFileWriter writer = writers[slot][thread];
        if (writer == null) {
            // Only this slot's row is locked, so other slots can open files at the same time.
            synchronized (writers[slot]) {//берём лок только на этот слот, чтобы другие слоты могли одновременно заполняться
                writer = writers[slot][thread];//повторная проверка внутри синхронизации
                if (writer == null) {
                    // The file is "<day>_part0.ktd" under chunk<slot>. An existing one is deleted
                    // so that it holds only this load's rows.
                    File csv = Paths.get(dir.getPath() + File.separator + "chunk" + slot + File.separator + partition + "_" + partName + ".ktd").toFile();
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
                    writer = new DirectFileWriter(csv.toPath(), true, ServerNode.getBlockSize());
                    writer.writeGzipLine(header);//первой строкой пишем заголовок
                    writers[slot][thread] = writer;
                }
            }
        }

        //финальная запись
        writeLine(writer, record);
    }

}
