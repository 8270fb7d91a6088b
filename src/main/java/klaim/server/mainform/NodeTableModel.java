package klaim.server.mainform;

import javax.swing.table.AbstractTableModel;

import klaim.server.ServerEntry;

/**
 * Таблица подключённых расчётных узлов кластера
 */
public class NodeTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {"Адрес", "Ядер", "ОЗУ,Гб", "На диске,Гб", "Исп."};

    private final MainForm form;

    private String cubeSizeCaption;

    public NodeTableModel(MainForm form) {
        this.form = form;
    }

    @Override
    public int getRowCount() {
        // Rows are read from form.nodes on every call. Changes to the node list show up only after
        // a fire method is called.
        return form.nodes.getNodeCount();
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
    public Class<?> getColumnClass(int column) {
        // Boolean makes the table draw column 4 as a check box. It is also the only editable
        // column.
        return column == 4 ? Boolean.class : Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        ServerEntry node = form.nodes.getNode(row);
        switch (column) {
            case 0:
                return node.getName();
            case 1:
                return node.getProcessors();
            case 2:
                // The value is divided by 1024³ with group separators, e.g. 17179869184 gives
                // 16.00 (the separators depend on the locale).
                return String.format("%,.2f", node.getMemory() / 1024d / 1024d / 1024d);
            case 3:
                return String.format("%,.2f", node.getFreeSpace() / 1024d / 1024d / 1024d);
            default:
                return node.isEnabled();
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 4;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // Only column 4 is editable, so the value here is always a Boolean.
        form.nodes.getNode(row).setEnabled((Boolean) value);
        fireTableRowsUpdated(row, row);
    }

    /**
     * Вместе с таблицей обновляет оптимальное и максимальное количество строк тестового куба
     */
    @Override
    public void fireTableDataChanged() {
        super.fireTableDataChanged();
        // On the first call the label's initial text is saved as the format pattern. Later calls
        // overwrite the label, so reading it again would lose the placeholders.
        if (cubeSizeCaption == null) {
            cubeSizeCaption = form.cubeSizeLabel.getText();
        }
        form.cubeSizeLabel.setText(String.format(cubeSizeCaption,
                form.nodes.estimateRamCapacity(), form.nodes.estimateDiskCapacity()));
    }
}
