/*
 * Holds one parsed grid template: its row and column counts plus the cell LayoutParams, in the
 * order they were added. The String setters accept raw XML attribute values.
 */
package com.prisario.photoeditor.puzzle.editor.template;

import java.util.ArrayList;
import java.util.List;

public class TableTemplate {
    private int rowCount;
    private int columnCount;
    private List<TableLayout.LayoutParams> cells = new ArrayList<>();

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(String rowCount) {
        // Null or non-numeric input prints the stack trace and leaves the count unchanged, so a
        // missing attribute stays 0.
        try {
            this.rowCount = Integer.parseInt(rowCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(String columnCount) {
        try {
            this.columnCount = Integer.parseInt(columnCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addCell(TableLayout.LayoutParams cell) {
        cells.add(cell);
    }

    public List<TableLayout.LayoutParams> getCells() {
        // Returns the live list, not a copy, so the caller sees every later addCell.
        return cells;
    }

    @Override
    public String toString() {
        return "Table{" +
                "rowCount=" + rowCount +
                ", columnCount=" + columnCount +
                ", ceils=" + cells.toString() +
                '}';
    }
}
