/*
 * Renders node addresses in black when the node is enabled and in grey otherwise.
 */
package klaim.server.mainform;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Адрес узла: неиспользуемые узлы показываются серым
 */
public class NodeCellRenderer extends DefaultTableCellRenderer {

    private final MainForm form;

    public NodeCellRenderer(MainForm form) {
        this.form = form;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // The base call sets text and selection colours first; only the foreground is then
        // overridden.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The view row is used as the index into form.nodes as is, and the foreground is set on
        // each call because one renderer component serves every cell.
        setForeground(form.nodes.getNode(row).isEnabled() ? Color.BLACK : Color.GRAY);
        return this;
    }
}
