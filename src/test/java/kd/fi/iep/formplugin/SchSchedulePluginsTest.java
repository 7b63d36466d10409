/*
 * Opens the sch_schedule bill with three custom plugins, attached in open() as layout, retry and
 * save. It checks their combined effect on a new plan and on save. One test covers the repeat-mode
 * choices, the panel position of the stop range and retry strategy, their defaults and the hidden
 * execute and detect-task buttons. The other steps save through each refusal until number and name
 * are acceptable and the plan is stored.
 */
package kd.fi.iep.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.data.StubDb;
import kd.bos.stub.host.FormView;
import kd.bos.stub.host.Host;
import kd.fi.iep.enums.FailRetryStrategy;

class SchSchedulePluginsTest {

    /**
     * A fresh view per test, built by open().
     */
    private FormView schedule;

    @BeforeEach
    void open() {
        StubDb.reset();
        Host.reset();
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sch_schedule");
        p.addCustPlugin("kd.fi.iep.formplugin.SchScheduleLayoutPlugin");
        p.addCustPlugin("kd.fi.iep.formplugin.SchScheduleRetryPlugin");
        p.addCustPlugin("kd.fi.iep.formplugin.SchScheduleSavePlugin");
        // The plan's stop-range start arrives as a custom param; the test expects the model field
        // to carry the same value.
        p.setCustomParam("stoptimerange_starttime", 32400);
        schedule = Host.open(p);
    }

    @Test
    void newPlanGetsStopRangeRetryStrategyAndNoMinuteMode() {
        List<String> modes = ((ComboEdit) schedule.getControl("repeatmode")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        List<String> panel = ((Container) schedule.getControl("fieldsetpanelap")).getItems().stream()
                .map(Control::getKey).collect(Collectors.toList());

        // Exactly these five modes and in this order, with no minute mode among them.
        assertEquals(List.of("h", "d", "w", "m", "y"), modes);
        // Panel positions count from 0: the stop range and retry strategy sit at 5 and 6.
        assertEquals("stoptimerange", panel.get(5));
        assertEquals("failretrystrategy", panel.get(6));
        assertEquals(32400, schedule.getModel().getValue("stoptimerange_starttime"));
        // A new plan defaults to IGNORE out of three strategy choices.
        assertEquals(FailRetryStrategy.IGNORE.getValue(), schedule.getModel().getValue("failretrystrategy"));
        assertEquals(3, ((ComboEdit) schedule.getControl("failretrystrategy")).getComboItems().size());
        assertFalse(schedule.visibility().get("btnexecute"));
        assertFalse(schedule.visibility().get("btndetecttask"));
    }

    @Test
    void saveNeedsProperNumberAndName() {
        // A cancelled save returns null. An empty number is refused, and so is "_SKDP" with the
        // same number message. A valid number without a name then fails on the name.
        assertNull(schedule.doOperation("save"));
        schedule.getModel().setValue("number", "_SKDP");
        assertNull(schedule.doOperation("save"));
        schedule.getModel().setValue("number", "PLAN01");
        assertNull(schedule.doOperation("save"));
        schedule.getModel().setValue("name", "Nightly");
        OperationResult saved = schedule.doOperation("save");

        // Each refusal records its error and then the cancellation; only the last attempt
        // succeeds.
        assertEquals(List.of("error: 请按要求填写“计划编码”。", "operation save cancelled",
                "error: 请按要求填写“计划编码”。", "operation save cancelled",
                "error: 请按要求填写“计划名称”。", "operation save cancelled",
                "operation save succeeded"), schedule.shown());
        assertTrue(saved.isSuccess());
        // The plan is findable by its number once saved.
        assertNotNull(QueryServiceHelper.queryOne("sch_schedule", "id,name", new QFilter[] {new QFilter("number", "=", "PLAN01")}));
    }
}
