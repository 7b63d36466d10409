/*
 * Drives the operation dialog gl_intellexecshemaoper against operdialog.sql, either from the
 * schema bill's addcard button or opened directly, as new or in modify mode. Values set on the
 * dialog's model cascade from app to business to operation. Each change refills the combo items,
 * the default filter in filtergridap, the batch size, and the visibility of eachbatchsize and
 * groupbys. Clicking btnok validates the inputs and, when all checks pass, closes the dialog and
 * hands the chosen operation back to the schema bill's operationentry. Operation parameters live
 * on a separate page whose id the dialog keeps in its page cache under paramPageId.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.data.StubDb;
import kd.bos.stub.host.FormView;
import kd.bos.stub.host.Host;

class IntellExceSchemaOperPluginTest {

    /**
     * Key prefix for the audit parameters of iep_oppayable in app IEPAPP: app, business and
     * operation joined by underscores, with the parameter number appended, as in KEY + "days".
     */
    private static final String KEY = "IEPAPP_iep_oppayable_audit";

    @BeforeEach
    void clean() {
        StubDb.reset();
        Host.reset();
        StubDb.runScript("operdialog/operdialog.sql");
    }

    private static FormView dialog(Map<String, Object> initdata) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gl_intellexecshemaoper");
        // Without initdata the dialog opens for a new operation; with it, modify mode restores the
        // given row.
        if (initdata != null) {
            p.setCustomParam("oper", "modify");
            p.setCustomParam("initdata", initdata);
        }
        return Host.open(p);
    }

    /**
     * Returns the values of a combo's items as a set, because item order is not checked.
     */
    private static Set<String> items(FormView v, String combo) {
        return ((ComboEdit) v.getControl(combo)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toSet());
    }

    /**
     * Returns each filter row as its field name and first value, e.g. "billstatus B"; any further
     * values of a row are not included.
     */
    private static List<String> rows(FormView v) {
        FilterGrid grid = v.getControl("filtergridap");
        return grid.getFilterGridState().getFilterCondition().getFilterRow().stream()
                .map(r -> r.getFieldName() + " " + r.getValue().get(0).getValue()).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void addsAnOperationToTheSchemaBill() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("gl_intellexecschema");
        FormView schema = Host.open(p, null, true);
        // addcard opens the dialog on top of the bill, so Host.current() returns the dialog.
        schema.click("addcard");
        FormView dialog = Host.current();
        IDataModel m = dialog.getModel();
        m.setValue("bizapp", "IEPAPP");
        m.setValue("bussiness", "iep_oppayable");
        m.setValue("oper", "audit");
        // The parameter page is a separate view; the note parameter, which btnok requires, is
        // filled in there.
        FormView param = Host.page((String) dialog.getPageCache().get("paramPageId"));
        param.getModel().setValue(KEY + "note", "月末");
        m.setValue("eachbatchsize", 300);
        dialog.click("btnok");

        // With audit chosen, the business combo lists the four bills, the operation combo lists
        // the three operations of iep_oppayable, and the filter holds billstatus B.
        assertEquals(Set.of("iep_oppayable", "iep_opdapbill", "iep_oppushbill", "iep_opextbill"), items(dialog, "bussiness"));
        assertEquals(Set.of("submit", "audit", "generatevoucher"), items(dialog, "oper"));
        assertEquals(List.of("billstatus B"), rows(dialog));
        assertTrue(dialog.isClosed());
        Map<String, Object> op = (Map<String, Object>) dialog.getReturnData();
        // The returned business is an array of id, number and name; the operation is a one-entry
        // map from value to name.
        assertArrayEquals(new String[] {"iep_oppayable", "iep_oppayable", "测试应付单"}, (String[]) op.get("bussiness"));
        assertEquals(Map.of("audit", "审核"), op.get("oper"));
        Map<String, Object> operParam = (Map<String, Object>) op.get("operParam");
        // Parameters left untouched come back with their defaults: days 7 as a Long, strict true,
        // mode S.
        assertEquals(7L, operParam.get(KEY + "days"));
        assertEquals(true, operParam.get(KEY + "strict"));
        assertEquals("S", operParam.get(KEY + "mode"));
        // The returned operation lands in the bill's first operationentry row, with the filter and
        // the typed note serialised into its text fields.
        DynamicObject row = schema.getModel().getEntryRowEntity("operationentry", 0);
        assertEquals("审核", row.getString("opername"));
        assertEquals(300, row.getInt("eachbatchsize"));
        assertTrue(row.getString("datafilter_tag").contains("billstatus"));
        assertTrue(row.getString("param").contains("月末"));
    }

    @Test
    void btnokChecksInOrder() {
        FormView v = dialog(null);
        IDataModel m = v.getModel();
        // Batch size and group-by stay hidden until an operation that uses them is chosen.
        assertEquals(false, v.visibility().get("eachbatchsize"));
        assertEquals(false, v.visibility().get("groupbys"));
        // Each click supplies one more input, so each adds exactly the next message, in this
        // order: app, business, billstatus in a bill business's filter, operation, batch range,
        // group-by count, required parameter.
        v.click("btnok");
        m.setValue("bizapp", "IEPAPP");
        v.click("btnok");
        m.setValue("bussiness", "iep_oppayable");
        // For iep_oppayable, the billstatus rule fires before the missing operation is reported;
        // iep_opdapbill does not hit that rule, so the next click reports the missing operation.
        v.click("btnok");
        m.setValue("bussiness", "iep_opdapbill");
        v.click("btnok");
        m.setValue("bussiness", "iep_oppayable");
        m.setValue("oper", "audit");
        // For audit the range is (0,1000]: 1001 and 0 both fail, while 1000 passes.
        m.setValue("eachbatchsize", 1001);
        v.click("btnok");
        m.setValue("eachbatchsize", 0);
        v.click("btnok");
        m.setValue("eachbatchsize", 1000);
        // Eleven group-by fields exceed the limit of ten.
        m.setValue("groupbyscoll", "a,b,c,d,e,f,g,h,i,j,k");
        v.click("btnok");
        // Every other check now passes, leaving only the required 附言 parameter unfilled; it is
        // reported as an error rather than a message.
        m.setValue("groupbyscoll", "billno");
        v.click("btnok");
        // generatevoucher widens the range to (0,100000], and 100001 still falls outside it.
        m.setValue("oper", "generatevoucher");
        m.setValue("eachbatchsize", 100001);
        v.click("btnok");

        // Entries starting with "shows form", which come from the parameter page opening, are
        // filtered out before the comparison.
        assertEquals(List.of("message: 应用不能为空。", "message: 业务类型不能为空。", "message: 业务类型是单据，过滤条件必须包含单据状态字段。",
                "message: 执行操作不能为空。", "message: 每批执行条数的值1001超出限定范围(0,1000]。", "message: 每批执行条数的值0超出限定范围(0,1000]。",
                "message: 选择的分组字段不能超过10个。", "error: 参数[附言]为必填参数，请填写",
                "message: 每批执行条数的值100001超出限定范围(0,100000]。"),
                v.shown().stream().filter(s -> !s.startsWith("shows form")).collect(Collectors.toList()));
        // Failed checks leave the dialog open; only btncancel closes it here.
        assertFalse(v.isClosed());
        v.click("btncancel");
        assertTrue(v.isClosed());
    }

    @Test
    void cascadeFollowsTheOperation() {
        // Adds a bill parameter row that switches enableeachbatchsize on for iep_oppushbill; for
        // pushpayable the test then expects batch size 50 and a visible group-by.
        StubDb.format("insert into t_stub_billparam (fappid, fformid, fkey, fentity, fvalue) values ('83bfebc8000002ac',"
                + " '3815fd11000209ac', 'fi.iep.formplugin.enableeachbatchsize', 'iep_oppushbill', true)");
        FormView v = dialog(null);
        IDataModel m = v.getModel();
        m.setValue("bizapp", "IEPAPP");
        m.setValue("bussiness", "iep_oppayable");
        m.setValue("oper", "submit");
        // Each state is captured before the next setValue changes it, and all are asserted at the
        // end.
        List<String> defaultFilter = rows(v);
        Object hiddenBatch = v.visibility().get("eachbatchsize");
        m.setValue("oper", "generatevoucher");
        List<String> voucherFilter = rows(v);
        Object voucherBatch = m.getValue("eachbatchsize");
        Object voucherShown = v.visibility().get("eachbatchsize");
        m.setValue("bussiness", "iep_opdapbill");
        Set<String> dapOpers = items(v, "oper");
        m.setValue("bussiness", "iep_oppushbill");
        Set<String> pushOpers = items(v, "oper");
        m.setValue("oper", "pushpayable");

        // submit defaults to billstatus A and org 11 with the batch size hidden; generatevoucher
        // replaces the filter with billstatus C, sets the batch size to 10000 and shows it.
        assertEquals(List.of("billstatus A", "org 11"), defaultFilter);
        assertEquals(false, hiddenBatch);
        assertEquals(List.of("billstatus C"), voucherFilter);
        assertEquals(10000, voucherBatch);
        assertEquals(true, voucherShown);
        // Each business offers only its own operations.
        assertEquals(Set.of("buildvoucher"), dapOpers);
        assertEquals(Set.of("pushpayable"), pushOpers);
        assertEquals(true, v.visibility().get("groupbys"));
        assertEquals(50, m.getValue("eachbatchsize"));
    }

    @Test
    void modifyRestoresTheRowAndF7sAreFiltered() {
        // The init row is for audit, with filter billstatus C and days given as the string "30".
        Map<String, Object> init = Map.of("appid", "IEPAPP", "bussiness", "iep_oppayable", "oper", "audit", "eachbatchsize", 10000,
                "groupbyscoll", "org", "datafilter", "{\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"value\":[{\"value\":\"C\"}]}]}",
                "param", Map.of(KEY + "days", "30"));
        FormView v = dialog(init);
        FormView param = Host.page((String) v.getPageCache().get("paramPageId"));
        // Opening each F7 lookup and then closing it captures the show parameters the dialog built
        // for that lookup.
        v.f7("bizapp", 0);
        ListShowParameter apps = (ListShowParameter) Host.current().getFormShowParameter();
        Host.current().close();
        v.f7("filtergridap.org", 0);
        ListShowParameter orgs = (ListShowParameter) Host.current().getFormShowParameter();
        Host.current().close();
        // groupbys opens a picker; the field numbers it returns fill groupbyscoll, and their names
        // fill groupbys.
        v.click("groupbys");
        Host.current().returnDataToParent("billno,amount");
        Host.current().close();

        assertEquals("audit", v.getModel().getValue("oper"));
        // The restored batch size is 50, not the 10000 given in init.
        assertEquals(50, v.getModel().getValue("eachbatchsize"));
        assertEquals(List.of("billstatus C"), rows(v));
        // The string "30" comes back as a Long on the parameter page.
        assertEquals(30L, param.getModel().getValue(KEY + "days"));
        // The app lookup excludes numbers containing ext and is not limited to deployed apps; the
        // org lookup offers only accounting orgs.
        assertEquals("[number not like %ext%]", apps.getListFilterParameter().getQFilters().toString());
        assertEquals(Boolean.FALSE, apps.getCustomParam("onlydeployed"));
        assertEquals("[fisaccounting = true]", orgs.getListFilterParameter().getQFilters().toString());
        assertEquals("billno,amount", v.getModel().getValue("groupbyscoll"));
        assertEquals("单据编号,金额", v.getModel().getValue("groupbys"));
        // Clearing the names clears the field numbers as well.
        v.getModel().setValue("groupbys", "");
        assertEquals("", v.getModel().getValue("groupbyscoll"));
    }
}
