/*
 * Runs HTMLData analyses one at a time. addToQueue appends an entry and starts work only when
 * nothing is running, and runNext removes the oldest entry and starts its async analysis, clearing
 * the running flag once the queue is empty. The queue moves on only when runNext is called again.
 */
package me.firecracker.common.ui.html;

import java.util.ArrayList;

import me.firecracker.common.Model.HTMLData;

public class HtmlQueue {

    private static ArrayList<HTMLData> mQueue = new ArrayList<>();
    private static boolean mIsRunning = false;

    public static void addToQueue(HTMLData data) {
        mQueue.add(data);

        if(!mIsRunning) {
            runNext();
        }
    }

    public static synchronized void runNext() {
        if(mQueue.size() > 0) {
            mIsRunning = true;
            HTMLData data =mQueue.remove(0);
            if(data != null) {
                data.analiseAsync();
            }
        } else {
            mIsRunning = false;
        }
    }
}
