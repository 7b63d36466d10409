// Stand-in for the host platform's ProgresssListener: hears the ticks of a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
