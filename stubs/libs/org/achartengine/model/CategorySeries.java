/*
 * Stand-in for AChartEngine's org.achartengine.model.CategorySeries (no registry here serves the library):
 * named values, the slices of a pie. Written from this app's calls.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategorySeries implements Serializable {
    private final List<String> mCategories = new ArrayList<>();
    private final List<Double> mValues = new ArrayList<>();

    /** The app passes an empty title; a pie draws none. */
    public CategorySeries(String title) {
    }

    public void add(String category, double value) {
        mCategories.add(category);
        mValues.add(value);
    }

    public int getItemCount() {
        return mValues.size();
    }

    public String getCategory(int index) {
        return mCategories.get(index);
    }

    public double getValue(int index) {
        return mValues.get(index);
    }
}
