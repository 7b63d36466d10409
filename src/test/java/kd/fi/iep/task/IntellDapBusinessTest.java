/*
 * Checks the two message handlers that keep iep_businesstask in step.
 * IntellInsertSuccessDapBusiness turns each entity-id/business pair of a message into one row,
 * with oper "buildvoucher" and a creation time. IntellDapBusiness later deletes a row only when
 * both its id and its business match a pair. Each handler acknowledges its message by id through
 * the callback it is given.
 */
package kd.fi.iep.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.data.StubDb;

class IntellDapBusinessTest {

    @BeforeEach
    void data() {
        // Clears the rows of earlier tests so the row counts below see only this test's inserts.
        StubDb.reset();
    }

    @Test
    void savedTasksAreDeletedByTheLaterMessagePairByPairAndBothAreAcked() {
        List<String> acks = new ArrayList<>();
        HashMap<String, Object> saved = new HashMap<>();
        saved.put("1001", "gl_voucher");
        saved.put("1002", "gl_voucher");
        saved.put("4103", "ap_finapbill");
        // acks::add records every message id the handler acknowledges, so the last assertion can
        // check both messages.
        new IntellInsertSuccessDapBusiness().onMessage(saved, "m1", false, acks::add);

        // Ordering by entityid puts the "1001" pair at index 0, which the field checks below rely
        // on.
        DynamicObjectCollection rows = QueryServiceHelper.query("iep_businesstask", "entityid,business,oper,createtime", null, "entityid");
        assertEquals(3, rows.size());
        assertEquals("1001", rows.get(0).getString("entityid"));
        assertEquals("gl_voucher", rows.get(0).getString("business"));
        assertEquals("buildvoucher", rows.get(0).getString("oper"));
        assertNotNull(rows.get(0).getDate("createtime"));

        HashMap<String, Object> done = new HashMap<>();
        done.put("1001", "gl_voucher");
        done.put("4103", "ap_finapbill");
        // a pair that names another business deletes nothing
        done.put("1002", "ap_finapbill");
        // Pairs 1001 and 4103 match saved rows and are removed. 1002 is saved under gl_voucher, so
        // ap_finapbill leaves it in place.
        new IntellDapBusiness().onMessage(done, "m2", false, acks::add);

        DynamicObjectCollection left = QueryServiceHelper.query("iep_businesstask", "entityid", null);
        assertEquals(1, left.size());
        assertEquals("1002", left.get(0).getString("entityid"));
        // One acknowledgement per onMessage call, in call order, whatever each message deleted.
        assertEquals(List.of("m1", "m2"), acks);
    }
}
