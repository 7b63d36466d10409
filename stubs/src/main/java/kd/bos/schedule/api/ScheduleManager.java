// Stand-in for the host platform's ScheduleManager: switches schedule plans (sch_schedule rows) on and off.
package kd.bos.schedule.api;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.stub.data.Meta;
import kd.bos.stub.data.StubDb;

public class ScheduleManager {
    public void enableSchedule(String scheduleId) {
        setStatus(scheduleId, "1");
    }

    public void disableSchedule(String scheduleId) {
        setStatus(scheduleId, "0");
    }

    private void setStatus(String scheduleId, String status) {
        JSONObject meta = Meta.json("sch_schedule");
        String column = "fstatus";
        for (Object f : meta.getJSONArray("fields")) {
            if ("status".equals(((JSONObject) f).getString("key"))) {
                column = StubDb.column((JSONObject) f);
            }
        }
        String sql = "update " + meta.getString("table") + " set " + column + " = ? where fid = ?";
        try (PreparedStatement ps = StubDb.connection().prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setString(2, scheduleId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }
}
