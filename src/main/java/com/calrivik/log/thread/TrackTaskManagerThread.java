/*
 * Loops on the shared TrackTaskManager queue, running each task on this thread. A RuntimeException
 * from a task is printed and the loop goes on, while an interrupt ends the loop and restores the
 * interrupt status.
 */
package com.calrivik.log.thread;

import com.calrivik.log.manager.TrackTaskManager;

/**
 * Runs the queued track tasks one by one until it is stopped.
 */
public class TrackTaskManagerThread implements Runnable {
    private final TrackTaskManager mTrackTaskManager = TrackTaskManager.getInstance();
    private volatile boolean isStop = false;

    @Override
    public void run() {
        try {
            while (!isStop) {
                Runnable task = mTrackTaskManager.takeTrackEventTask();
                // A worker stopped while blocked in take wakes only with the next task, which it
                // leaves at the head for a later worker.
                if (isStop) {
                    mTrackTaskManager.returnTrackEventTask(task);
                    return;
                }
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }
}
