// Stand-in for the host platform's ProgressBar: once started, each tick of the host fires its progress listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private Integer percent;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    /** One tick: the listeners hear it while the bar runs; false when it is not started. */
    public boolean tick() {
        if (!started) {
            return false;
        }
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(new ProgressEvent(this));
        }
        return true;
    }

    @Override
    public String describe() {
        if (!started && percent == null) {
            return null;
        }
        return (started ? "started" : "stopped") + (percent == null ? "" : " " + percent + "%") + (text == null ? "" : " (" + text + ")");
    }
}
