// Stand-in for the host platform's ShowFormHelper: builds the show parameters of a pick list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A lookup list of the entity {@code formId}, modal. */
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style, boolean showApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
