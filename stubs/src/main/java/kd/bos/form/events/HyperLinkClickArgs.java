// Stand-in for the host platform's HyperLinkClickArgs: a hyperlink cell of a list was clicked.
package kd.bos.form.events;

import kd.bos.form.control.events.HyperLinkClickEvent;

public class HyperLinkClickArgs extends CancelEventArgs {
    private final HyperLinkClickEvent event;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event.getSource());
        this.event = event;
    }

    public String getFieldName() {
        return event.getFieldName();
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }
}
