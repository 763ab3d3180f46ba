/*
 * Exam list adapter whose rows come from the store's getNewExams(true) result, fetched again on
 * every getData call, keeping the in-progress adapter's other behaviour.
 */
package me.firecracker.common.ui.exam;

import java.util.ArrayList;

import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamStore;

public class AvailableExamsAdapter extends ExamInProgressAdapter {
    @Override
    protected ArrayList<Exam> getData() {
        ArrayList<Exam> result = ExamStore.getInstance().getNewExams(true);
        return result;
    }
}
