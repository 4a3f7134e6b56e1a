/*
 * Stand-in for com.inqbarna.tablefixheaders.adapters.BaseTableAdapter (TableFixHeaders is served by no
 * registry here): the cells of a table. Row -1 is the header row and column -1 the header column.
 * Written from this app's calls.
 */
package com.inqbarna.tablefixheaders.adapters;

import android.view.View;
import android.view.ViewGroup;

public abstract class BaseTableAdapter {
    public abstract int getRowCount();

    public abstract int getColumnCount();

    public abstract View getView(int row, int column, View convertView, ViewGroup parent);

    public abstract int getWidth(int column);

    public abstract int getHeight(int row);

    /** Cells of one type can reuse each other's views. */
    public abstract int getItemViewType(int row, int column);

    public abstract int getViewTypeCount();
}
