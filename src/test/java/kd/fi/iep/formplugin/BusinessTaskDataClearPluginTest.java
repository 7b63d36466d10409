/*
 * Tests the clear action of the business task list. The action opens a dialog with a date, and
 * confirming it deletes the tasks created before that date.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.data.StubDb;
import kd.bos.stub.host.FormView;
import kd.bos.stub.host.Host;
import kd.bos.stub.host.Texts;

class BusinessTaskDataClearPluginTest {

    @BeforeEach
    void clean() throws Exception {
        StubDb.reset();
        Host.reset();
        try (Statement st = StubDb.connection().createStatement()) {
            // Three tasks are created at 2024-01-10 09:00, at exactly midnight on 2024-02-21, and
            // at 2024-03-05 09:00.
            st.execute("insert into t_iep_businesstask (fid, fbusiness, foper, fentityid, fcreatetime) values"
                    + " (1, 'gl_voucher', 'submit', '11', '2024-01-10 09:00:00'),"
                    + " (2, 'gl_voucher', 'audit', '12', '2024-02-21 00:00:00'),"
                    + " (3, 'gl_voucher', 'audit', '13', '2024-03-05 09:00:00')");
        }
    }

    @Test
    void clearRemovesTasksCreatedBeforeTheChosenDate() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("iep_businesstask");
        ListView list = (ListView) Host.open(p);

        list.itemClick("clear");
        FormView dialog = Host.current();
        assertEquals("iep_businesstaskclear", dialog.getFormId());
        assertTrue(list.shown().contains("shows form iep_businesstaskclear [Modal]"));
        assertEquals("清理单据创建日期小于所选日期单据", dialog.getModel().getValue("description"));

        // With 2024-02-21 chosen, only task 1 is strictly earlier, so it is deleted. Task 2,
        // created at exactly that midnight, stays and becomes the first of the two remaining rows.
        dialog.getModel().setValue("createtime", Texts.parseDate("2024-02-21"));
        dialog.click("btnok");
        list.refresh();

        assertTrue(dialog.isClosed());
        assertEquals(2, list.rows().size());
        assertEquals(2L, list.rows().get(0).getPkValue());
    }
}
