/*
 * Holds three ids and the observers waiting for the device id. Observers added while GA_DVID is
 * null wait for postMessage, which calls each of them once with the message and then drops them
 * all. The setters notify nobody, but once GA_DVID is set, addObserver answers at once instead of
 * registering.
 */
package com.calrivik.log.observer;

import java.util.Observable;
import java.util.Observer;

/**
 * The device id, GAID and OAID, and the events waiting for them.
 */
public class IDObservable extends Observable {
    private static final IDObservable INSTANCE = new IDObservable();
    private volatile String GA_DVID;
    private volatile String GA_GAID;
    private volatile String GA_OAID;

    public static IDObservable getInstance() {
        return INSTANCE;
    }

    public String getGA_DVID() {
        return GA_DVID;
    }

    public void setGA_DVID(String GA_DVID) {
        this.GA_DVID = GA_DVID;
    }

    public String getGA_GAID() {
        return GA_GAID;
    }

    public void setGA_GAID(String GA_GAID) {
        this.GA_GAID = GA_GAID;
    }

    public String getGA_OAID() {
        return GA_OAID;
    }

    public void setGA_OAID(String GA_OAID) {
        this.GA_OAID = GA_OAID;
    }

    @Override
    public synchronized void addObserver(Observer o) {
        // Late observers get the device id at once.
        if (GA_DVID == null) {
            super.addObserver(o);
        } else {
            o.update(this, GA_DVID);
        }
    }

    public synchronized void postMessage(Object message) {
        // java.util.Observable's notifyObservers does nothing unless setChanged came first.
        setChanged();
        notifyObservers(message);
        deleteObservers();
    }
}
