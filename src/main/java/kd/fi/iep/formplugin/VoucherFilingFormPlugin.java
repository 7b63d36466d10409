/*
 * Drives a voucher-filing panel that shows how many vouchers the current user scanned today.
 * Clicking that count opens the gl_voucherscan form in a new main tab and passes a flag asking for
 * today's scans. Finishing the "scan" operation opens the same form without the flag.
 */
package kd.fi.iep.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.iep.util.IEPDataUtil;

/***
 *  凭证归档
 *  今日扫描凭证数
 */
public class VoucherFilingFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label count = this.getControl("count");
        // The user id is parsed to a long; a non-numeric id would make parseLong throw. The count
        // is read once, when new data is created, and is not refreshed afterward.
        count.setText(String.valueOf(IEPDataUtil.countTodayScanData(false, Long.parseLong(RequestContext.get().getUserId()))));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never receive clicks on the count label.
        this.addClickListeners("count");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        if ("count".equals(key)) {
            FormShowParameter formShow = new FormShowParameter();
            formShow.setFormId("gl_voucherscan");
            Map<String, Object> formCustParams = formShow.getCustomParams();
            // The flag key is the constant shared with VoucherFilingListFormPlugin, so both
            // classes must use the same name.
            formCustParams.put(VoucherFilingListFormPlugin.ISSHOWTODAYSCAN, Boolean.TRUE);
            formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(formShow);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Other operation keys are ignored.
        if (key.equals("scan")) {
            openFilingListPage();
        }
    }

    /**
     * Sets no custom parameters, so the opened form does not get the today-only flag that click()
     * passes.
     */
    private void openFilingListPage() {
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("gl_voucherscan");
        formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShow);
    }
}
