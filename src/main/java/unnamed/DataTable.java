package unnamed;

import java.util.Vector;

/**
 * A table read from a UTF-8 text resource. The first line holds the labels, tab-separated: label 0
 * names the table and label c + 1 names number column c. Every further non-empty line is a row:
 * its number columns comma-separated, then a tab and its text columns, tab-separated. Number
 * columns and text columns are counted separately, both from 0.
 */
public final class DataTable {
    String[] labels;
    int[][] numbers;
    /**
     * Text columns first, then rows: strings[col][row].
     */
    String[][] strings;
    int rowCount;
    /**
     * The last row index, so valid ids run from 0 to count inclusive.
     */
    int count;

    public DataTable(String path) {
        String[] lines = Game.split(Game.readText(path), '\n');
        labels = Game.split(lines[0], '\t');
        Vector rows = new Vector();
        int textColumns = 0;
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].trim().length() > 0) {
                String[] cells = Game.split(lines[i], '\t');
                rows.addElement(cells);
                textColumns = Math.max(textColumns, cells.length - 1);
            }
        }
        rowCount = rows.size();
        count = rowCount - 1;
        numbers = new int[rowCount][];
        strings = new String[textColumns][rowCount];
        for (int r = 0; r < rowCount; r++) {
            String[] cells = (String[]) rows.elementAt(r);
            String[] values = Game.split(cells[0], ',');
            numbers[r] = new int[values.length];
            for (int c = 0; c < values.length; c++) {
                numbers[r][c] = Game.parseInt(values[c].trim());
            }
            for (int c = 0; c < textColumns; c++) {
                strings[c][r] = c + 1 < cells.length ? cells[c + 1] : "";
            }
        }
    }

    /**
     * A cell outside the table reads 0.
     */
    public final int getInt(int row, int col) {
        if (row < 0 || row >= rowCount || col < 0 || col >= numbers[row].length) {
            return 0;
        }
        return numbers[row][col];
    }

    public final String getString(int col, int row) {
        if (col < 0 || col >= strings.length || row < 0 || row >= rowCount) {
            return "";
        }
        return strings[col][row];
    }

    public final String getLabel(int col) {
        if (col < 0 || col >= labels.length) {
            return "";
        }
        return labels[col];
    }

    public final boolean getBool(int row, int col) {
        return getInt(row, col) != 0;
    }

    /**
     * The value raised by a quarter for each grade: grade 0 is the plain value, grade 2 gives
     * 150%.
     */
    public final int getScaled(int row, int col, int grade) {
        return getInt(row, col) * (4 + grade) / 4;
    }
}
