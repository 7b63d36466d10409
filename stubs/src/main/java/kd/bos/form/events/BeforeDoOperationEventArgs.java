// Stand-in for the host platform's BeforeDoOperationEventArgs: an operation is about to run; a plug-in may cancel it.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    public BeforeDoOperationEventArgs(Object operate) {
        super(operate);
    }
}
