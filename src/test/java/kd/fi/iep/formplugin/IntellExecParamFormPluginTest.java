/*
 * Tests two forms against operdialog.sql: gl_intellfoper_param, which builds typed fields from an
 * operParam JSON, and the gl_intellexecparam bill, which defines parameters. Each built field is
 * keyed by appId, business and operation joined with underscores, followed by the parameter
 * number, so number n under app A, business b and operation o becomes A_b_on. The bill test checks
 * the operation combo cascade and that save rejects repeated parameter codes or names in the
 * entry.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.data.StubDb;
import kd.bos.stub.host.FormView;
import kd.bos.stub.host.Host;

class IntellExecParamFormPluginTest {

    @BeforeEach
    void clean() {
        StubDb.reset();
        Host.reset();
        StubDb.runScript("operdialog/operdialog.sql");
    }

    /**
     * Wraps the given JSON objects as the params array of an operParam for app A, business b and
     * operation o.
     */
    private static FormView paramForm(String params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gl_intellfoper_param");
        p.setCustomParam("operParam", "{\"appId\":\"A\",\"business\":\"b\",\"oper\":\"o\",\"params\":[" + params + "]}");
        return Host.open(p);
    }

    @Test
    void operParamBuildsTypedFieldsWithTheirValues() {
        // Builds one parameter per case: a required int, an int with an unparsable value, text,
        // boolean, a combo whose comboVal is itself a JSON string mapping value to caption, and
        // one with an empty type.
        FormView v = paramForm("{\"id\":\"1\",\"number\":\"n\",\"name\":\"数\",\"paramtype\":\"int\",\"paramval\":\"12\",\"require\":true},"
                + "{\"id\":\"2\",\"number\":\"bad\",\"name\":\"坏数\",\"paramtype\":\"int\",\"paramval\":\"abc\"},"
                + "{\"id\":\"3\",\"number\":\"t\",\"name\":\"文\",\"paramtype\":\"text\",\"paramval\":\"x\"},"
                + "{\"id\":\"4\",\"number\":\"f\",\"name\":\"真\",\"paramtype\":\"boolean\",\"paramval\":\"yes\"},"
                + "{\"id\":\"5\",\"number\":\"c\",\"name\":\"选\",\"paramtype\":\"combo\",\"paramval\":\"S\",\"comboVal\":\"{\\\"Q\\\":\\\"快\\\",\\\"S\\\":\\\"稳\\\"}\"},"
                + "{\"id\":\"6\",\"number\":\"u\",\"name\":\"无类型\",\"paramtype\":\"\"}");
        IDataModel m = v.getModel();

        // int maps to BigIntProp and carries require over as must-input.
        assertInstanceOf(BigIntProp.class, m.getProperty("A_b_on"));
        assertTrue(((BigIntProp) m.getProperty("A_b_on")).isMustInput());
        assertInstanceOf(TextProp.class, m.getProperty("A_b_ot"));
        assertInstanceOf(BooleanProp.class, m.getProperty("A_b_of"));
        assertInstanceOf(ComboProp.class, m.getProperty("A_b_oc"));
        // An empty paramtype produces no field.
        assertNull(m.getProperty("A_b_ou"));
        // "12" is parsed to a Long, "abc" leaves 0, "yes" is not read as true, and the combo keeps
        // S.
        assertEquals(12L, m.getValue("A_b_on"));
        assertEquals(0, m.getValue("A_b_obad"));
        assertEquals("x", m.getValue("A_b_ot"));
        assertEquals(false, m.getValue("A_b_of"));
        assertEquals("S", m.getValue("A_b_oc"));
        assertInstanceOf(IntegerEdit.class, v.getControl("A_b_on"));
        assertInstanceOf(TextEdit.class, v.getControl("A_b_ot"));
        // Boolean gets the plain FieldEdit, so the check compares the exact class.
        assertEquals(FieldEdit.class, v.getControl("A_b_of").getClass());
        assertInstanceOf(ComboEdit.class, v.getControl("A_b_oc"));
        // labelapparam is left untouched when parameters exist and is hidden when the list is
        // empty.
        assertEquals(null, v.visibility().get("labelapparam"));
        assertEquals(false, paramForm("").visibility().get("labelapparam"));
    }

    @Test
    void cascadeAndSaveRefusesDuplicates() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("gl_intellexecparam");
        p.setPkId(501L);
        // Opens stored bill 501 only to read its operation items, the three of its business.
        FormView stored = Host.open(p);
        Set<String> storedOpers = ((ComboEdit) stored.getControl("oper")).getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toSet());
        BillShowParameter n = new BillShowParameter();
        n.setFormId("gl_intellexecparam");
        FormView v = Host.open(n);
        IDataModel m = v.getModel();
        m.setValue("bizapp", "IEPAPP");
        m.setValue("bussiness", "iep_opdapbill");
        m.setValue("oper", "buildvoucher");
        // Both rows use code rate, so the first save hits the duplicate-code check.
        for (String[] row : new String[][] {{"rate", "比率"}, {"rate", "比率2"}}) {
            int i = m.createNewEntryRow("entryentity");
            m.setValue("param", row[0], i);
            m.setValue("paramname", row[1], i);
        }
        v.doOperation("save");
        // The codes now differ but the names repeat, so the second save fails on names; the third,
        // with 比率2, passes.
        m.setValue("param", "rate2", 1);
        m.setValue("paramname", "比率", 1);
        v.doOperation("save");
        m.setValue("paramname", "比率2", 1);
        v.doOperation("save");
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_list");
        lp.setBillFormId("gl_intellexecparam");
        ListView list = (ListView) Host.open(lp);

        assertEquals(Set.of("submit", "audit", "generatevoucher"), storedOpers);
        assertEquals(List.of("buildvoucher"), ((ComboEdit) v.getControl("oper")).getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toList()));
        // Each refused save is cancelled right after its error, in the order of the three
        // attempts.
        assertEquals(List.of("error: 分录包含重复的参数编码(rate)", "operation save cancelled", "error: 分录包含重复的参数名称(比率)",
                "operation save cancelled", "operation save succeeded"), v.shown());
        // The list then holds the stored bill and the new one, each shown as business name and
        // operation name.
        assertEquals(List.of("测试应付单 审核", "测试收款单 生成凭证"), list.rows().stream()
                .map(r -> r.getString("bussiness") + " " + r.getString("oper")).collect(Collectors.toList()));
    }
}
