// Stand-in for the host platform's ScheduleManager: switches schedule plans (sch_schedule rows) on and off.
package kd.bos.schedule.api;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ScheduleManager {
    public void enableSchedule(String scheduleId) {
        setStatus(scheduleId, "1");
    }

    public void disableSchedule(String scheduleId) {
        setStatus(scheduleId, "0");
    }

    private void setStatus(String scheduleId, String status) {
        MainEntityType t = EntityMetadataCache.getDataEntityType("sch_schedule");
        DB.execute(DBRoute.meta, "update " + t.getAlias() + " set " + t.findProperty("status").getAlias() + " = ? where fid = ?",
                new Object[] {status, scheduleId});
    }
}
