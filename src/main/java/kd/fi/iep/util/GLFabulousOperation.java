/*
 * Counts and records thumbs-up entries stored in gl_fabulous. The count methods build a list of
 * QFilters (target users, source form, today's date through processDateFilter, the current user
 * through processPersonFabulous) and pass them to getData. getData groups the rows by target user
 * and returns each target's count. isCanThumbUp chains getFabulousOne and isThumbUp, so a user may
 * praise another user at most once per day for the given form and never themselves. createFabulous
 * then writes the record using the same date format that the date filter matches.
 */
package kd.fi.iep.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 点赞公共方法
 *
 *描述: 点赞公共类
 */

public class GLFabulousOperation  {

	public static final String URL = "/icons/pc/state/praised.png";
	/**
	 *
	 *描述: 获取点赞数据
	 */
	public static Map<Long,Integer> getFabulous(List<Long> tagetUserID,String formid,boolean isTodyDay,boolean isAll){
		List<QFilter> qfilters = new ArrayList<>();
		// 点赞对象
		QFilter tagetUserFilter = new QFilter("bythumbupuser", "in",tagetUserID);
		// 应用单据
		if(kd.bos.dataentity.utils.StringUtils.isNotBlank(formid)) {
			// Added only for a non-blank formid; without it the counts cover all source forms.
			QFilter formidFilter = new QFilter("sourcebillnumber", "=",formid);
			qfilters.add(formidFilter);
		}
		qfilters.add(tagetUserFilter);
		// 当日点赞
		processDateFilter(isTodyDay,qfilters);
		// 人员点赞
		processPersonFabulous(isAll,qfilters);
		// No order and a top of 0, so every matching target is returned.
		return getData(qfilters,null,0);
	}
	/**
	 *
	 *描述: 获取分析数据
	 * @param qfilters
	 * @return
	 */
	public static Map<Long,Integer> getData(List<QFilter> qfilters,String orders,int top) {
		DataSet dataSet = null;
		DataSet result = null;
		DataSet orderResult = null;
		Map<Long,Integer> map = new HashMap<>();
		try {
			// Only id and bythumbupuser are read. Grouping by bythumbupuser with count() gives one
			// row per target user, with a count column.
			dataSet = QueryServiceHelper.queryDataSet("gl.getFabulous", "gl_fabulous","id,bythumbupuser",qfilters.toArray(new QFilter[0]),null);
			GroupbyDataSet groupByDataSet = dataSet.groupBy(new String[]{"bythumbupuser"});
			groupByDataSet.count();
			result = groupByDataSet.finish();
			// Orders other than DESC or ASC (case-insensitive), including null, keep the grouped
			// order.
			if("DESC".equalsIgnoreCase(orders)){// 降序
				orderResult = result.orderBy(new String[]{"count desc"});
			}else if("ASC".equalsIgnoreCase(orders)){//升序
				orderResult = result.orderBy(new String[]{"count"});
			}else {
				orderResult = result;
			}
			Iterator<Row> iterator = orderResult.iterator();
			int count = 0;
			while (iterator.hasNext()) {
				Row row = iterator.next();
				map.put(row.getLong("bythumbupuser"),row.getInteger("count"));
				count++;
				// A top of 0 or less means no limit; with top 3 the loop stops after the third
				// row.
				if(top > 0 && count >= top) {
					break;
				}
			}
		}catch (Exception e) {
			// Any failure is rethrown as a system error.
			throw new KDException(e, BosErrorCode.systemError);
		}finally {
			// The three datasets are closed in reverse order of creation, whether or not the query
			// succeeded.
			if (orderResult != null) {
				orderResult.close();
			}
			if (result != null) {
				result.close();
			}
			if (dataSet != null) {
				dataSet.close();
			}
		}

		return map;
	}

	/**
	 *
	 *描述: 获取点赞的前几个 通过点赞数降序/升序
	 * @param formid
	 * @param isTodyDay
	 * @param isAll
	 * @param order
	 * @param top
	 * @return
	 */
	public static Map<Long, Integer> getFabulousTop(String formid,boolean isTodyDay, boolean isAll, String order,int top) {
		// No target-user filter is added here, so every praised user on the form is ranked.
		List<QFilter> qfilters = new ArrayList<>();
		// 应用单据
		QFilter formidFilter = new QFilter("sourcebillnumber", "=",formid);
		qfilters.add(formidFilter);
		// 当日点赞
		processDateFilter(isTodyDay,qfilters);
		// 人员点赞
		processPersonFabulous(isAll,qfilters);
		return getData(qfilters,order,top);
	}

	public static void processDateFilter(boolean isTodyDay, List<QFilter> qfilters) {
		if(isTodyDay) {
			try {
				// Matches records whose createdate equals today formatted by DateUtil, the same
				// value createFabulous stores.
				qfilters.add(new QFilter("createdate", "=",DateUtil.getDateFormat(new Date(), true)));
			} catch (Exception e1) {
				throw new KDException(e1, BosErrorCode.systemError);
			}
		}
	}

	public static void processPersonFabulous(boolean isAll, List<QFilter> qfilters) {
		if(!isAll) {
			// 当前人点赞
			long userid = Long.parseLong(RequestContext.get().getUserId());
			// Restricts the count to praises given by the current request user.
			qfilters.add(new QFilter("thumbupuser", "=",userid));
		}
	}


	/**
	 * 获取一个点赞对象的点赞数
	 * @param targetUserId
	 * @return 0,1,2..
	 */
	public static int getFabulousOne(Long targetUserId,String formid,boolean isTodyDay,boolean isAll) {
		List<Long> idList = new ArrayList<>();
		idList.add(targetUserId);
		Map<Long, Integer> map = getFabulous(idList,formid,isTodyDay,isAll);
		// Targets with no records are absent from the map, so they count as 0.
		return map.get(targetUserId) == null ? 0 : map.get(targetUserId);
	}
	/**
	 * 是否是当日第一次点赞
	 */
	public static boolean isThumbUp(long targetUserId,String formid) {
		// True when the current user has not yet praised this target on this form today.
		return getFabulousOne(targetUserId,formid,true,false) < 1;
	}
	/**
	 * 是否允许点赞
	 * @param targetUserId
	 */
	public static boolean isCanThumbUp(long targetUserId,String formid) {
		String currUserid = RequestContext.get().getUserId();
		long userid = Long.parseLong(currUserid);
		// A target id of 0 or the current user's own id is refused before any query runs.
		if(targetUserId != 0 && targetUserId != userid) {
			return isThumbUp(targetUserId,formid);
		}else{
			return false;
		}
	}

	/**
	 *
	 *描述: 新增一条点赞记录
	 * @param targetUserId：点赞对象
	 * @param formid 应用
	 * @return  数据创建后的保存结果
	 */
	public static Object[] createFabulous(long targetUserId,String formid) {
		DynamicObject fabulous = BusinessDataServiceHelper.newDynamicObject("gl_fabulous");
		Long userid = Long.valueOf(RequestContext.get().getUserId());
		// 点赞对象
		fabulous.set("bythumbupuser", targetUserId);
		// 点赞主体
		fabulous.set("thumbupuser", userid);
		// 应用单据
		fabulous.set("sourcebillnumber", formid);
		try {
			// Uses the same DateUtil format as processDateFilter, so today's filter finds this
			// record.
			fabulous.set("createdate", DateUtil.getDateFormat(new Date(), true));
		} catch (Exception e1) {
			throw new KDException(e1, BosErrorCode.systemError);
		}
		// Saved directly through BusinessDataWriter; the returned array is the save result.
		return BusinessDataWriter.save(fabulous.getDataEntityType(), new Object[] {fabulous});
	}
}
