/*
 * Table model over the work folder's cubes that reads form.cubes on every call, so rows always
 * reflect the current list. Memory and disk byte counts are shown as gigabytes cut down to two
 * decimals.
 */
package klaim.server.mainform;

import javax.swing.table.AbstractTableModel;

import klaim.cube.Cube.CubeConfig;

/**
 * Таблица кубов рабочей папки
 */
public class CubeTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {"Куб", "Мин.ОЗУ,Гб", "Макс.ОЗУ,Гб", "На диске,Гб", "Константы"};

    private final MainForm form;

    public CubeTableModel(MainForm form) {
        this.form = form;
    }

    @Override
    public int getRowCount() {
        return form.cubes.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        CubeConfig cube = form.cubes.cubeAt(row);
        switch (column) {
            case 0:
                return cube.name;
            case 1:
                // Bytes are divided by 1024 three times, then truncated rather than rounded to
                // hundredths: 1610612736 bytes gives 1.5, and 2147483647 bytes gives 1.99, not
                // 2.0.
                return Math.floor(cube.minMemory / 1024d / 1024d / 1024d * 100d) / 100d;
            case 2:
                return Math.floor(cube.maxMemory / 1024d / 1024d / 1024d * 100d) / 100d;
            case 3:
                return Math.floor(cube.diskSize / 1024d / 1024d / 1024d * 100d) / 100d;
            default:
                // The fifth column is an empty string for cubes without constants.
                return cube.hasConstants ? cube.describeConstants() : "";
        }
    }
}
