// Stand-in for the host platform's EntryGrid: the grid of an entry, with selected rows and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.HyperLinkClickEvent;
import kd.bos.form.control.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        getEntryState().setFocusRow(focusRow);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The host's click on the hyperlink of field {@code fieldName} in row {@code row}. */
    public void fireHyperLink(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName));
        }
    }

    @Override
    public String describe() {
        return selectRows.length == 0 ? null : "selected rows " + Arrays.toString(selectRows);
    }
}
