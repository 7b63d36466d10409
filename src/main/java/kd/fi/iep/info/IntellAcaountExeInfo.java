package kd.fi.iep.info;

import java.util.Date;

/**
 * 方案执行信息（总览卡片）。The JSON form written to the caches uses the keys id, execDate and
 * execstatus, which PlanExecCache reads back by name.
 */
public class IntellAcaountExeInfo {

    private Long id;//方案

    private Date execDate;//执行时间

    /**
     * "0" planned, "1" running, "3" finished on an earlier day; "" for a completion read from
     * iep_todaycomplete.
     */
    private String execstatus;

    public IntellAcaountExeInfo(Long id, Date execDate, String execstatus) {
        this.id = id;
        this.execDate = execDate;
        this.execstatus = execstatus;
    }

    public Long getId() {
        return id;
    }

    public Date getExecDate() {
        return execDate;
    }

    public String getExecstatus() {
        return execstatus;
    }

}
