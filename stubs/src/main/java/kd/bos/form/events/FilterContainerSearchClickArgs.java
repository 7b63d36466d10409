// Stand-in for the host platform's FilterContainerSearchClickArgs: the user searched with a list's filter panel.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {
    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
