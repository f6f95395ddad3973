/*
 * Holds a query result as a list of rows, each row a list of string cells. It is filled by calling
 * addRow, then addField once per column of that row. Readers fetch cells by row and column, either
 * as text or parsed as int, long or float; out-of-range positions read as null in the text getter.
 */
package com.sytevel.mpayment.qr.androidapp.data;

import com.sytevel.mpayment.qr.androidapp.log.Logger;

import java.util.ArrayList;

public class SQLResult {
    private static final Logger logger = Logger.getLogger(SQLResult.class);

    /**
     * Row-major: matrix.get(r).get(c) is column c of row r. Rows may differ in length, since each
     * is filled independently.
     */
    private ArrayList<ArrayList<String>> matrix;

    public SQLResult() {
        matrix = new ArrayList<ArrayList<String>>();
    }

    public void addRow() {
        matrix.add(new ArrayList<String>());
    }

    /**
     * Appends to the most recently added row, so addRow must be called first. On an empty matrix
     * the index -1 throws IndexOutOfBoundsException.
     */
    public void addField(String field) {
        matrix.get(matrix.size() - 1).add(field);
    }

    public ArrayList<String> getRow(int row) {
        return matrix.get(row);
    }

    /**
     * Returns null for a row or column past the end. Negative indexes are not checked and throw
     * from ArrayList.get.
     */
    public String getStringAtRowColumn(int row, int col) {
        if (row >= matrix.size()) {
            return null;
        }

        if (col >= matrix.get(row).size()) {
            return null;

        }

        return matrix.get(row).get(col);
    }

    /**
     * Parses the cell text, so a "NULL" cell, non-numeric text or an out-of-range position throws
     * NumberFormatException.
     */
    public int getIntegerAtRowColumn(int row, int col)
    {
        String str = getStringAtRowColumn(row, col);
        return Integer.parseInt(str);
    }

    public long getLongAtRowColumn(int row, int col)
    {
        String str = getStringAtRowColumn(row, col);
        return Long.parseLong(str);
    }

    /**
     * Float.valueOf throws NumberFormatException for non-numeric text such as "NULL", and
     * NullPointerException when the position is out of range.
     */
    public float getFloatAtRowColumn(int row, int col) {
        return Float.valueOf(getStringAtRowColumn(row, col));
    }

    public int count() {
        return matrix.size();
    }

    public void print() {
        logger.trace("SQLResult: Start Printing...");
        for (int i = 0; i < matrix.size(); i++) {
            ArrayList<String> row = matrix.get(i);
            for (int j = 0; j < row.size(); j++) {
                String string = String.format("[Row: %d] [Col: %d] %s",
                        i,
                        j,
                        row.get(j));
                logger.trace(")QueryResult: " + string);
            }
        }
        logger.trace("SQLResult: End Printing");
    }
}
