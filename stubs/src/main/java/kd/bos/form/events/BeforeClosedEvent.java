// Stand-in for the host platform's BeforeClosedEvent: a form is about to close.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
