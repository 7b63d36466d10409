/*
 * Tests the form that stores a data filter for one app, entity and operation. Saving it requires
 * at least one filter row and stores a hash and the filter JSON. Reopening a record restores its
 * rows into the grid and shows the entity's name, and the list shows captions. When the form
 * design names another entity, the grid is built on that entity.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.data.StubDb;
import kd.bos.stub.host.FormView;
import kd.bos.stub.host.Host;
import kd.fi.iep.info.DynamicParamModel;

class IntellExceOperFilterPluginTest {

    @BeforeEach
    void clean() {
        StubDb.reset();
        Host.reset();
        // Loads the test entity, its form design and record 601 with its stored filter.
        StubDb.runScript("operdialog/operdialog.sql");
    }

    private static FormView open(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("gl_intelloper_filter");
        p.setPkId(pk);
        return Host.open(p);
    }

    @Test
    void saveNeedsAFilterAndStoresItWithTheHash() {
        FormView v = open(null);
        IDataModel m = v.getModel();
        m.setValue("bizapp", "IEPAPP");
        m.setValue("bussiness", "iep_oppayable");
        m.setValue("oper", "audit");
        FilterGrid grid = v.getControl("filtergridap");
        // The filter grid of the chosen entity offers three columns.
        int columns = grid.getFilterColumns().size();
        // This first save has an empty grid, so it is cancelled with an error message.
        v.doOperation("save");
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("billstatus");
        row.setCompareType("105");
        FilterValue value = new FilterValue();
        value.setValue("B");
        row.getValue().add(value);
        // Adds a billstatus row with compare type "105" and value B; the second save then
        // succeeds.
        grid.getFilterGridState().getFilterCondition().getFilterRow().add(row);
        v.doOperation("save");
        DynamicObject saved = QueryServiceHelper.queryOne("gl_intelloper_filter", "hash,datafilter_tag",
                new QFilter[] {new QFilter("oper", "=", "audit")});

        assertEquals(3, columns);
        assertEquals(List.of("error: 必须配置过滤条件", "operation save cancelled: 必须配置过滤条件", "operation save succeeded"), v.shown());
        // The stored hash is the decimal string of the hashCode of the unique key built from app,
        // entity and operation.
        assertEquals(String.valueOf(DynamicParamModel.getUniqueKey("IEPAPP", "iep_oppayable", "audit").hashCode()), saved.getString("hash"));
        assertTrue(saved.getString("datafilter_tag").contains("\"fieldName\":\"billstatus\""));
    }

    @Test
    void storedFilterIsRestoredAndListedByName() throws Exception {
        // Record 601 holds operation submit and two stored filter rows, billstatus and org.
        FormView v = open(601L);
        FilterGrid grid = v.getControl("filtergridap");
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_list");
        lp.setBillFormId("gl_intelloper_filter");
        ListView list = (ListView) Host.open(lp);

        // The entity combo shows the entity's name, not its number.
        assertEquals("测试应付单", ((ComboEdit) v.getControl("bussiness")).getComboItems().get(0).getCaption().getLocaleValue());
        assertEquals("submit", v.getModel().getValue("oper"));
        assertEquals("iep_oppayable", grid.getEntityNumber());
        assertEquals(List.of("billstatus", "org"), grid.getFilterGridState().getFilterCondition().getFilterRow().stream()
                .map(SimpleFilterRow::getFieldName).collect(Collectors.toList()));
        // The list shows the entity name and the operation caption rather than the stored codes.
        assertEquals("测试应付单 提交", list.rows().get(0).getString("bussiness") + " " + list.rows().get(0).getString("oper"));

        // a form whose design names another entity: the grid is rebuilt on that entity
        try (Statement st = StubDb.connection().createStatement()) {
            // The design maps form iep_opextbill to entity iep_oppayable, and record 602 names
            // that form with one billno filter row.
            st.execute("INSERT INTO t_meta_formdesign (fid, fnumber, fentityid) VALUES ('f4', 'iep_opextbill', 'iep_oppayable')");
            st.execute("INSERT INTO t_gl_intelloper_filter (fid, fbizappid, fbussiness, foper, fdatafilter_tag) VALUES (602, 'IEPAPP',"
                    + " 'iep_opextbill', 'audit', '{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"billno\",\"value\":[{\"value\":\"X\"}]}]}')");
        }
        FilterGrid ext = open(602L).getControl("filtergridap");
        // The grid is built on iep_oppayable and keeps the single stored row.
        assertEquals("iep_oppayable 1", ext.getEntityNumber() + " " + ext.getFilterGridState().getFilterCondition().getFilterRow().size());
    }
}
