// Stand-in for the host platform's SetFilterContainerBaseDataSearchClosedEvent: a base-data search of a filter panel closed.
package kd.bos.filter.events;

import java.util.EventObject;

public class SetFilterContainerBaseDataSearchClosedEvent extends EventObject {
    public SetFilterContainerBaseDataSearchClosedEvent(Object source) {
        super(source);
    }
}
