/*
 * Entry point over the per-schema caches and the schema and schedule tables. It clears the caches
 * of one schema or of every schema, and forwards reads to the finish, profile and processing
 * caches. It trims finished lists to the newest entries by end date. It also finds the enabled
 * schemas of given users whose schedule covers the current day.
 */
package kd.fi.iep.cache;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IEPCacheUtil {

	private static final Log logger = LogFactory.getLog(IEPCacheUtil.class);
	
	public static void clearIndexCache() {
		// 清理所有方案的缓存
		DataSet dataset = QueryServiceHelper.queryDataSet("gl.IntelShareIndexPlugin.Schemas", "gl_intellexecschema",
				"id", null, null);
		// Try-with-resources closes the dataset even if clearing one schema's caches throws.
		try (DataSet ds = dataset) {
			Iterator<Row> it = ds.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				long schemaId = row.getLong("id");
				clearIndexCache(schemaId);
			}
		}
	}
	
	public static Map<String,Long> getProfileCount(Long[] schemaIds){
		return ProfileCache.getCount(schemaIds);
	}
	
	public static LinkedList<HashMap<String, Object>> getProcessOperation(Long[] schemaIds){
		return ProcessingCache.getProcessOperation(schemaIds);
	}
	
	public static LinkedList<HashMap<String, Object>> getLimitProcessOperation(Long[] schemaIds,int limit){
		return ProcessingCache.getProcessOperation(schemaIds,limit);
	}
	
	public static LinkedList<HashMap<String, Object>> getFinishSchema(Long[] schemaIds){
		return FinishCache.getFinishSchema(schemaIds);
	}
	
	public static LinkedList<HashMap<String, Object>> getLimitFinishSchema(Long[] schemaIds,int limit){
		return getLimitFinishSchema(FinishCache.getFinishSchema(schemaIds),limit);
	}
	
	public static LinkedList<HashMap<String, Object>> getLimitFinishSchema(LinkedList<HashMap<String, Object>> allList,int limit){
		// Sorts ascending by "enddate" in yyyy-MM-dd HH:mm:ss and then reverses the list, so the
		// newest records come first. If a date fails to parse, the error is logged and the two
		// records compare as equal. The caller's list is sorted in place.
		Collections.sort(allList, new Comparator<HashMap<String, Object>>() {

			@Override
			public int compare(HashMap<String, Object> map1, HashMap<String, Object> map2) {
				SimpleDateFormat  formatter  =  new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date date1 = formatter.parse((String) map1.get("enddate"));
					Date date2 = formatter.parse((String) map2.get("enddate"));
					return date1.compareTo(date2);
				} catch (ParseException e) {
					logger.error("getLimitFinishSchema-" + e.toString());
				}
				return 0;
			}
		});
		Collections.reverse(allList);
		LinkedList<HashMap<String, Object>> limitList = new LinkedList<HashMap<String, Object>>();
		// Example: with 5 records and a limit of 3, the 3 newest are copied into a new list. When
		// the list is no longer than the limit, the sorted input list itself is returned.
		if(allList.size()>limit) {
			for(int i = 0 ; i < limit ; i++) {
				limitList.add(allList.get(i));
			}
		}else {
			limitList = allList;
		}
		return limitList;
	}
	
	/**
	 * 查找本期已临近完成的索引方案
	 */
	public static Long[] getAccomplishSchema(Long[] userIds) {

		// 查找当前用户已启用排程的方案
		Long[] schemaIds = new Long[0];
		// Keys are schedule plan ids and values are schema ids. An empty map means no enabled
		// schema, so an empty array is returned without querying schedules.
		Map<String, Long> schemaMap = getSchemaDataSet(userIds);
		if (schemaMap.size() == 0) {
			return schemaIds;
		}

		// 刨除当前排程不再启用的方案
		filterEnableScheduleDataSet(schemaMap);

		return schemaMap.values().toArray(new Long[0]);

	}

	/**
	 * Keeps only enabled schemas last modified by one of the given users that have a non-blank
	 * plan id. If two schemas share a plan id, the later row overwrites the earlier one.
	 */
	private static Map<String, Long> getSchemaDataSet(Long[] userIds) {

		QFilter userFilter = new QFilter("modifier", "in", userIds);
		QFilter statusFilter = new QFilter("enable", "=", "1");
		QFilter[] qfilters = { userFilter, statusFilter };
		Map<String, Long> schemaMap = new HashMap<String, Long>();

		DataSet schemaDataSet = QueryServiceHelper.queryDataSet("fi.iep.IntellIndexPlugin.enableSchema",
				"gl_intellexecschema", "id, sheduleplanid", qfilters, null);

		try (DataSet srcDs = schemaDataSet) {
			Iterator<Row> srcRows = srcDs.iterator();
			while (srcRows.hasNext()) {
				Row r = srcRows.next();
				Object planId = r.get("sheduleplanid");
				if (planId != null && StringUtils.isNotBlank(planId.toString())) {
					schemaMap.put(planId.toString(), r.getLong("id"));
				}
			}
		}
		return schemaMap;
	}

	private static void filterEnableScheduleDataSet(Map<String, Long> schemaMap) {
		Set<String> scheduleSet = schemaMap.keySet();
		// The map's keys act as schedule ids. Rows returned for schedules that start after today
		// or ended before today are removed from the map, so the schemas left have schedules
		// overlapping today.
		QFilter idFilter = new QFilter("id", "in", scheduleSet);
		long current = System.currentTimeMillis();
		// Adds the zone's raw offset, truncates to the start of that day, then subtracts the offset
		// again (daylight saving is ignored). For UTC+8 at 05:00 local (21:00 UTC of the day
		// before), this gives 16:00 UTC of the day before, which is 00:00 local today.
		long dayStart = (current + TimeZone.getDefault().getRawOffset()) / (1000 * 3600 * 24) * (1000 * 3600 * 24) - TimeZone.getDefault().getRawOffset();
		// dayEnd is the last millisecond of the same local day, so the start and end filters bound
		// the whole day inclusively.
		long dayEnd = dayStart + 24 * 60 * 60 * 1000 - 1;
		QFilter startFilter = new QFilter("starttime", ">", new Timestamp(dayEnd));
		QFilter endFilter = new QFilter("endtime", "<", new Timestamp(dayStart));
		QFilter[] qfilters = { idFilter, startFilter.or(endFilter) };

		DataSet scheduleDataSet = QueryServiceHelper.queryDataSet("fi.iep.IntellIndexPlugin.disableSchedule",
				"sch_schedule", "id", qfilters, null);

		try (DataSet srcDs = scheduleDataSet) {
			Iterator<Row> srcRows = srcDs.iterator();
			while (srcRows.hasNext()) {
				Row r = srcRows.next();
				schemaMap.remove(r.getString("id"));
			}
		}
	}
	

	/**
	 * Clears only the profile and plan-execution entries. clearIndexCache also clears the progress
	 * and schema entries.
	 */
	public static void removeIntellIndexCache(long schemaId) {
		ProfileCache.remove(schemaId);
		PlanExecCache.remove(schemaId);
	}

	public static void clearIndexCache(Long schemaId) {
		PlanExecCache.remove(schemaId);
		ProfileCache.remove(schemaId);
		ProgressCache.remove(schemaId);
		SchemaCache.remove(schemaId);
	}
	

}
