package kd.fi.iep.dataclear;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 业务任务清理：删除创建日期早于所选日期的业务任务（iep_businesstask）
 */
public class BusinessTaskDataClear {

	private Date createtime;

	public BusinessTaskDataClear(Date createtime) {
		this.createtime = createtime;
	}

	/**
	 * Returns the number of tasks deleted; tasks created exactly at the chosen time stay.
	 */
	public int ExecuteSqlWithResult() {
		return DeleteServiceHelper.delete("iep_businesstask", new QFilter[] { new QFilter("createtime", "<", createtime) });
	}
}
