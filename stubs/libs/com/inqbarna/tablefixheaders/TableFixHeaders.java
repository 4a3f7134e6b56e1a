/*
 * Stand-in for com.inqbarna.tablefixheaders.TableFixHeaders (served by no registry here): lays out all of
 * its adapter's cells, header row and column included, in a grid of the adapter's widths and heights.
 * It does not scroll. Written from this app's calls.
 */
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

public class TableFixHeaders extends ViewGroup {
    private BaseTableAdapter mAdapter;

    public TableFixHeaders(Context context) {
        super(context);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BaseTableAdapter adapter) {
        mAdapter = adapter;
        removeAllViews();
        for (int row = -1; row < adapter.getRowCount(); row++) {
            for (int col = -1; col < adapter.getColumnCount(); col++) {
                addView(adapter.getView(row, col, null, this));
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        if (mAdapter != null) {
            int i = 0;
            for (int row = -1; row < mAdapter.getRowCount(); row++) {
                for (int col = -1; col < mAdapter.getColumnCount(); col++) {
                    getChildAt(i++).measure(MeasureSpec.makeMeasureSpec(mAdapter.getWidth(col), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(mAdapter.getHeight(row), MeasureSpec.EXACTLY));
                }
                height += mAdapter.getHeight(row);
            }
            for (int col = -1; col < mAdapter.getColumnCount(); col++) width += mAdapter.getWidth(col);
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mAdapter == null) return;
        int i = 0, top = 0;
        for (int row = -1; row < mAdapter.getRowCount(); row++) {
            int left = 0;
            for (int col = -1; col < mAdapter.getColumnCount(); col++) {
                View cell = getChildAt(i++);
                cell.layout(left, top, left + cell.getMeasuredWidth(), top + cell.getMeasuredHeight());
                left += cell.getMeasuredWidth();
            }
            top += mAdapter.getHeight(row);
        }
    }
}
