/*
 * Immutable row and column of one dot, compared by value so a fresh Cell from findCell equals an
 * earlier one.
 */
package com.evrarel.framework.board;

/** One dot of the 3x3 grid. */
public final class Cell {

    private final int row;
    private final int column;

    public Cell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
    }

    @Override
    public int hashCode() {
        // Distinct for each grid dot, from 0 to 8; e.g. (2,1) gives 7.
        return row * 3 + column;
    }
}
