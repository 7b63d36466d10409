package kd.fi.iep.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 总账数据工具
 */
public class GLDataUtil {

	/**
	 * The vouchers generated from the accounting notices of the given vouchers: for each notice
	 * (gl_acnotice) of a voucher, the voucher its DAP tracker (ai_daptracker) recorded. Columns
	 * voucherid and noticevoucherid; vouchers without one are absent.
	 */
	public static DataSet buildNoticeVoucherDataset(List<Long> voucherIds) {
		DataSet notices = QueryServiceHelper.queryDataSet(GLDataUtil.class.getName(), "gl_acnotice", "id noticeid, voucher voucherid",
				new QFilter[] { new QFilter("voucher", "in", voucherIds) }, null);
		List<Long> noticeIds = DataSetHelper.extractLongColumnValues(notices, "noticeid", true);
		DataSet trackers = QueryServiceHelper.queryDataSet(GLDataUtil.class.getName(), "ai_daptracker", "sourcebillid, voucherid noticevoucherid",
				new QFilter[] { new QFilter("sourcebillid", "in", noticeIds) }, null);
		return notices.join(trackers).on("noticeid", "sourcebillid")
				.select(new String[] { "voucherid" }, new String[] { "noticevoucherid" }).finish();
	}

	/**
	 * The image numbers that the image share centre (task_billimagemap) holds for the given bills.
	 * Columns billid and imagenumber.
	 */
	public static DataSet queryAllBillFromImageShareCenter(List<String> billIds) {
		return QueryServiceHelper.queryDataSet(GLDataUtil.class.getName(), "task_billimagemap", "billid, imagenumber",
				new QFilter[] { new QFilter("billid", "in", billIds) }, null);
	}
}
