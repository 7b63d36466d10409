/*
 * Works out upcoming run times for intelligent execution schemas from their schedule plans. Each
 * public method loads the schemas and then their linked sch_schedule records, and passes each pair
 * to calculate. That method parses the plan from a start point and appends qualifying times to one
 * shared result list as IntellAcaountExeInfo entries. Missing or empty input returns an empty
 * list, never null.
 */
package kd.fi.iep.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.iep.cache.LastDateCache;
import kd.fi.iep.info.IntellAcaountExeInfo;

public class ScheduleCalculateUtil {
	/**
	 * @param schemaId
	 * @return
	 */
	public static List<IntellAcaountExeInfo> execShemaCalculate(long schemaId) {
		List<IntellAcaountExeInfo> dataList = new ArrayList<>();
		// Loads only the id and schedule-plan fields, which is all that is read next.
		DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(schemaId, "gl_intellexecschema",
				"id,sheduleplanid");
		if (schema == null) {
			return dataList;
		}
		DynamicObject shedulePlan = BusinessDataServiceHelper.loadSingleFromCache(schema.getString("sheduleplanid"),
				"sch_schedule", "id,plan,starttime,endtime");
		if (shedulePlan == null) {
			return dataList;
		}
		Set<Long> schemaIdSet = new HashSet<>();
		schemaIdSet.add(schemaId);
		// The calculator is built for this single schema id.
		IntelExecShemaCalculate intellCal = new IntelExecShemaCalculate(schemaIdSet);
		calculate(dataList, intellCal, shedulePlan, schemaId);
		return dataList;
	}

	/**
	 * @param schemaIds
	 * @return
	 */
	public static List<IntellAcaountExeInfo> execShemaCalculate(Long[] schemaIds) {
		List<IntellAcaountExeInfo> dataList = new ArrayList<>();
		if (schemaIds == null || schemaIds.length == 0) {
			return dataList;
		}
		Map<Object, DynamicObject> schemas = BusinessDataServiceHelper.loadFromCache(schemaIds, "gl_intellexecschema");
		if (schemas == null) {
			return dataList;
		}
		// Maps each schedule id back to its schema. If two schemas share a schedule, the later
		// entry overwrites the earlier one, and the set keeps that schedule only once, so it is
		// calculated for one schema only.
		Map<String, Long> planScheduleMap = new HashMap<>();
		Set<String> scheduleIds = new HashSet<>(schemas.size());
		DynamicObject schema;
		String scheduleId = "";
		for (Map.Entry<Object, DynamicObject> entry : schemas.entrySet()) {
			schema = schemas.get(entry.getKey());
			if (schema != null) {
				scheduleId = schema.getString("sheduleplanid");
				planScheduleMap.put(scheduleId, (Long) entry.getKey());
				scheduleIds.add(scheduleId);
			}
		}
		Map<Object, DynamicObject> sheduleMap = BusinessDataServiceHelper.loadFromCache(scheduleIds.toArray(),
				"sch_schedule");
		if (sheduleMap == null) {
			return dataList;
		}
		// A single calculator built from all the input ids serves every schedule in the loop
		// below.
		IntelExecShemaCalculate intellCal = new IntelExecShemaCalculate(schemaIds);
		DynamicObject shedulePlan = null;
		long schemaId = 0;
		for (Map.Entry<Object, DynamicObject> entry : sheduleMap.entrySet()) {
			shedulePlan = sheduleMap.get(entry.getKey());
			schemaId = planScheduleMap.get(entry.getKey());
			calculate(dataList, intellCal, shedulePlan, schemaId);
		}
		return dataList;
	}

	/**
	 *
	 * @param dataList
	 * @param intellCal
	 * @param shedulePlan
	 * @param schemaId
	 */
	private static void calculate(List<IntellAcaountExeInfo> dataList, IntelExecShemaCalculate intellCal,
			DynamicObject shedulePlan, Long schemaId) {
		// Parsing starts from the current time unless a cached last date exists for the schema.
		Date preDate = new Date();
		// 有上次解析时间则从该时间开始解析
		Date lastdate = LastDateCache.get(schemaId);
		if (lastdate != null) {
			preDate = lastdate;
		}
		List<Date> intellExecuteDateList = intellCal.parserSehedulePlan(shedulePlan.getString("plan"), preDate,
				shedulePlan.getDate("starttime"));
		if (intellExecuteDateList == null || intellExecuteDateList.isEmpty()) {
			return;
		}
		Date endtime = shedulePlan.getDate("endtime");
		Date nowtime = new Date();
		// Keeps only times that are not yet past and fall strictly before the plan's endtime. For
		// example, with now at 10:00, endtime at 12:00 and parsed times 9:00, 11:00 and 12:00,
		// only 11:00 is added.
		for (Date date : intellExecuteDateList) {
			if (nowtime.compareTo(date) > 0) {
				// 执行时间已过
				continue;
			}
			if (date.compareTo(endtime) < 0) {
				dataList.add(new IntellAcaountExeInfo(schemaId, date, "0"));
			}
		}
	}
}
