/*
 * Abstract list adapter whose count, items and ids all come from the list a subclass returns from
 * getData, which is fetched again on every call.
 */
package me.firecracker.common.ui.exam;

import android.widget.BaseAdapter;

import java.util.ArrayList;

import me.firecracker.common.Model.exam.Exam;

public abstract class ExamAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return getData().size();
    }

    @Override
    public Object getItem(int position) {
        ArrayList<Exam> data = getData();
        // A position past the end gives null here, and -1 as its id.
        return position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        ArrayList<Exam> data = getData();
        return position < data.size() ? data.get(position).getId() : -1;
    }

    protected abstract ArrayList<Exam> getData();

}
