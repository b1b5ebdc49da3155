/*
 * One process-wide deque that every getInstance caller shares: producers add at the tail, and each
 * worker blocks in takeTrackEventTask until a task is at the head.
 */
package com.calrivik.log.manager;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * The queue of track tasks that TrackTaskManagerThread runs in order.
 */
public class TrackTaskManager {
    private static final TrackTaskManager INSTANCE = new TrackTaskManager();
    private final LinkedBlockingDeque<Runnable> mTrackEventTasks = new LinkedBlockingDeque<>();

    public static TrackTaskManager getInstance() {
        return INSTANCE;
    }

    public void addTrackEventTask(Runnable trackEventTask) {
        mTrackEventTasks.add(trackEventTask);
    }

    /**
     * For a worker stopped while it waited: the task goes back to the head.
     */
    public void returnTrackEventTask(Runnable trackEventTask) {
        // With [B, C] waiting, returning A gives [A, B, C], so A still runs first.
        mTrackEventTasks.addFirst(trackEventTask);
    }

    public Runnable takeTrackEventTask() throws InterruptedException {
        return mTrackEventTasks.take();
    }
}
