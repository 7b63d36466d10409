/*
 * Serves the gl_intellopersumlog list through BussinessAndOperProvider and turns hyperlink clicks
 * into form openings. A click cancels the default handling, loads the focused row's full record by
 * primary key and passes it, with the current view, to the OpenBillUtils method chosen by the
 * clicked field's name.
 */
package kd.fi.iep.formplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.iep.util.BussinessAndOperProvider;
import kd.fi.iep.util.OpenBillUtils;

public class IntellExcelOperSumLogListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the event keeps the platform's default link action from running, so only the
        // form chosen in openFormByField opens.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        BillList billList = this.getControl("billlistap");
        // The list's primary key is cast to Long before the record is loaded.
        Long id = (Long) billList.getFocusRowPkId();
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id, "gl_intellopersumlog");
        openFormByField(fieldName, dyn);
    }

    private void openFormByField(String fieldId, DynamicObject dyn) {
        IFormView view = this.getView();
        Map<String, BiConsumer<IFormView, DynamicObject>> map = new HashMap<>();
        map.put("intelschemaid_number", OpenBillUtils::openSchema);
        map.put("execstatus", OpenBillUtils::openExecOperDetailLogByOper);
        // The handler is looked up by the clicked field's name; the schema number opens the
        // schema, and execstatus opens the operation detail log for this record.
        map.get(fieldId).accept(view, dyn);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new BussinessAndOperProvider());
    }
}
