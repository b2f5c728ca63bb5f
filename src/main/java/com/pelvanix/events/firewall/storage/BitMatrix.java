/*
 * Stores a fixed number of rows as one BitSet each, giving cell, row and column access over a bit
 * grid. Columns are not stored; they are rebuilt by scanning every row. orRow and andRow return
 * fresh BitSets, while xorRow, the clear methods and setCell change rows in place.
 */
package com.pelvanix.events.firewall.storage;

import com.google.common.base.Preconditions;

import java.util.BitSet;

public class BitMatrix implements Sizeable {
    private BitSet[] bitMatrix;

    private int rowsCount;
    private int columnCount;

    public BitMatrix(int rowsCount, int columnCount) {
        // Each row starts empty, with columnCount only as a capacity hint.
        bitMatrix = new BitSet[rowsCount];

        for (int i = 0; i < rowsCount; i++) {
            BitSet row = new BitSet(columnCount);
            bitMatrix[i] = row;
        }

        this.rowsCount = rowsCount;
        this.columnCount = columnCount;
    }

    public void set(int rowInd, BitSet bitSet) {
        Preconditions.checkArgument(bitSet.size() == columnCount, "Input bitset incompatible " + "Expected size: " + columnCount + " found: " + bitSet.size());
        Preconditions.checkArgument(rowInd < rsize() && rowInd >= 0, "Index out of bound");
        // Stores the caller's BitSet itself, so any later change the caller makes shows up in this
        // row.
        bitMatrix[rowInd] = bitSet;
    }

    public int rsize() {
        return rowsCount;
    }

    public int csize() {
        return columnCount;
    }

    public void clearRow(int r) {
        bitMatrix[r].clear();
    }

    public void clearColumn(int c) {
        for (BitSet row : bitMatrix) {
            row.clear(c);
        }
    }

    public void clear(int r, int c) {
        bitMatrix[r].clear(c);
    }

    public int getRowCount() {
        return bitMatrix.length;
    }

    public boolean getCell(int r, int c) {
        return bitMatrix[r].get(c);
    }

    public void setCell(int r, int c) {
        bitMatrix[r].set(c);
    }

    public BitSet getRow(int r) {
        // Returns the live row, not a copy, so changing it alters the matrix.
        return bitMatrix[r];
    }

    public BitSet getColumn(int c) {
        // Bit i is set when row i has column c; this costs one lookup per row.
        BitSet column = new BitSet(bitMatrix.length);
        for (int i = 0; i < bitMatrix.length; i++) {
            if(bitMatrix[i].get(c)) {
                column.set(i);
            }
        }
        return column;
    }

    public BitSet orRow(int r1, int r2) {
        // Reads row 0's size, so the matrix needs at least one row. Working on a new BitSet leaves
        // both source rows unchanged.
        BitSet row = new BitSet(bitMatrix[0].size());
        row.or(bitMatrix[r1]);
        row.or(bitMatrix[r2]);

        return row;
    }

    public BitSet andRow(int r1, int r2) {
        BitSet row = new BitSet(bitMatrix[0].size());
        row.or(bitMatrix[r1]);
        row.and(bitMatrix[r2]);

        return row;
    }

    public void xorRow(int r1, int r2) {
        // Unlike orRow and andRow, this overwrites row r1 with the result.
        bitMatrix[r1].xor(bitMatrix[r2]);
    }



    public BitSet orColumn(int c1, int c2) {
        BitSet column = getColumn(c1);
        column.or(getColumn(c2));
        return column;
    }

    public BitSet andColumn(int c1, int c2) {
        BitSet column = getColumn(c1);
        column.and(getColumn(c2));
        return column;
    }

    public BitSet xorColumn(int c1, int c2) {
        BitSet column = getColumn(c1);
        column.xor(getColumn(c2));
        return column;
    }

    @Override
    public int getSizeInBytes() {
        return SizeHelper.estimateBitMatrixSize(this);
    }
}
