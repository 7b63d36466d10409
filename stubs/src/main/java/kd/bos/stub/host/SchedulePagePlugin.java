// Stand-in for the host platform's own plug-in of the schedule plan page (sch_schedule) opened from a business form.
package kd.bos.stub.host;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Opened with "frombiz": once the plan is saved, a plan without a job gets one made from the task
 * parameters the caller passed (tasknumber, taskname, taskappnumber, taskdefineid, paramjsonstr,
 * executor); the plan is then returned to the caller and the page closes.
 */
public class SchedulePagePlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        Map<String, Object> p = getView().getFormShowParameter().getCustomParams();
        if (!"save".equals(e.getOperateKey()) || e.getOperationResult() == null || !e.getOperationResult().isSuccess()
                || !"true".equals(String.valueOf(p.get("frombiz")))) {
            return;
        }
        DynamicObject plan = getModel().getDataEntity();
        if (plan.get("job") == null) {
            DynamicObject job = BusinessDataServiceHelper.newDynamicObject("sch_job");
            job.set("number", p.get("tasknumber"));
            job.set("name", p.get("taskname"));
            job.set("classname", p.get("taskappnumber"));
            job.set("taskclassname", p.get("taskdefineid"));
            job.set("params", p.get("paramjsonstr"));
            job.set("runbyuser", p.get("executor"));
            SaveServiceHelper.save(new DynamicObject[] {job});
            plan.set("job", job.getPkValue());
            plan.set("status", "1");
            SaveServiceHelper.save(new DynamicObject[] {plan});
        }
        getView().returnDataToParent(plan);
        getView().close();
    }
}
