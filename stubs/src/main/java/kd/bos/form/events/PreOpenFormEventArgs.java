// Stand-in for the host platform's PreOpenFormEventArgs: a form is about to open; a plug-in may cancel it.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends CancelEventArgs {
    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }

    public void setCancelFormShowParameter(FormShowParameter cancelFormShowParameter) {
    }
}
