// Stand-in for the host platform's AbstractGrid: a grid control with its paging/focus state.
package kd.bos.form.control;

/**
 * Grid state starts on page 1 with 20 rows a page and focus row 0, and the page size has no setter
 * here.
 */
public class AbstractGrid extends Control {
    private final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    public static class GridState {
        private int currentPageIndex = 1;
        private int pageRows = 20;
        private int focusRow;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }
}
