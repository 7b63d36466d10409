/*
 * Keeps one JSON map per schema, stored through AbstractCache under the schema id plus
 * "IntellIndexCachePlan", that holds up to six time-of-day slots named "column0" to "column5".
 * Writers read the whole map with get, change one slot or every slot's status, and write it back
 * with set. Readers pick a single slot for a list of schemas and turn it into IntellAcaountExeInfo
 * objects. get also rewrites keys that start with the schema id, once per schema in this JVM, and
 * records that in FIXED. getCacheProcessingFinishSchema falls back to ScheduleCalculateUtil when
 * the slot has no entry with status "1".
 */
package kd.fi.iep.cache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.iep.info.IntellAcaountExeInfo;
import kd.fi.iep.util.ScheduleCalculateUtil;

/**
 * 统一计划缓存(简单统计)
 */
public class PlanExecCache extends AbstractCache {

    private static final Log logger = LogFactory.getLog(PlanExecCache.class);

    /**
     * setPreSchemaFinish walks slots 0 to 5, the same six slots that getColumnKeyByTime can
     * return.
     */
    private final static int MAX_COUNT = 6;
    /**
     * The slot index is appended to this prefix; for example, a start time of 13:10 gives
     * "column3".
     */
    private final static String VIEW_KEY = "column";
    /**
     * The schemas whose map has been rewritten in this JVM. Later reads of those schemas return the
     * stored map unchanged.
     */
    private static final Set<Long> FIXED = ConcurrentHashMap.newKeySet();

    /**
     * 获取计划缓存
     *
     * @param schemaId
     * @return
     */
    protected static Map<String, Object> get(Long schemaId) {
        // When nothing is stored, an empty map is returned rather than null, so the callers' null
        // checks never fire and writers can put into the result directly.
        Map<String, Object> map = new HashMap<>();

        String planJSON = get(getKey(schemaId));
        if (StringUtils.isNotEmpty(planJSON)) {
            // After the JSON round trip, slot values come back as plain maps, which is why readers
            // cast them to LinkedHashMap and read the fields by name.
            Map<String, Object> mapObj = SerializationUtils.fromJsonString(planJSON, Map.class);

            if (!FIXED.contains(schemaId)) {
                // The key is cut at this length plus one, which drops the id and the single
                // character after it; for id 123, the new key starts at index 4.
                int startIndex = schemaId.toString().length();

                // 旧缓存的键以方案ID为前缀，去掉前缀后重新写入
                for (Map.Entry<String, Object> oldEntry : mapObj.entrySet()) {
                    // Entries whose key lacks the id prefix are already new keys and are kept.
                    if (oldEntry.getKey().startsWith(schemaId + "")) {

                        map.put(oldEntry.getKey().substring(startIndex+1,oldEntry.getKey().length()),mapObj.get(oldEntry.getKey()));
                    } else {
                        map.put(oldEntry.getKey(), oldEntry.getValue());
                    }
                }
                // Set before writing back, so later reads take the plain branch. Only the read
                // that adds the schema writes back.
                if (FIXED.add(schemaId)) {
                    set(schemaId,map);
                }
            } else {
                // A schema that was already rewritten gets its stored map back exactly as it was
                // deserialized.
                map=mapObj;
            }
        }

        return map;
    }

    /**
     * 获取 执行完毕的今日方案
     * @param schemaIds
     * @param columnIndex
     * @return
     */
    public static List<IntellAcaountExeInfo> getCacheFinishSchema(Long[] schemaIds, int columnIndex) {
        List<IntellAcaountExeInfo> dataList = new ArrayList<>();
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (Long id : schemaIds) {
            // Only schemas whose cache LastDateCache reports as today's are read; other schemas
            // add nothing to the result.
            boolean isTodayCache = LastDateCache.checkIsTodayCache(id);
            if (isTodayCache) {
                Map<String, Object> planMap = get(id);
                if (planMap != null) {
                    LinkedHashMap<String, Object> viewMap = (LinkedHashMap<String, Object>) planMap.get(VIEW_KEY + columnIndex);
                    if (viewMap != null) {

                        Date execDate = null;
                        try {
                            // A missing or badly formed date is caught and logged, execDate stays
                            // null, and the entry is still added.
                            execDate = formatter.parse((String) viewMap.get("execDate"));
                        } catch (Exception e) {
                            logger.error("getCacheFinishSchema-" + e.toString());
                        }

                        // The stored status is passed through without filtering, unlike
                        // getCacheProcessingFinishSchema, which keeps only status "1".
                        IntellAcaountExeInfo intellAcaountExeInfo = new IntellAcaountExeInfo((Long) viewMap.get("id"), execDate, (String) viewMap.get("execstatus"));
                        dataList.add(intellAcaountExeInfo);
                    }
                }
            }
        }

        return dataList;
    }

    /**
     * 分布式设置 当天方案执行缓存
     *
     * @param intelschemaId
     * @param sumStatus
     * @param startDate
     */
    public static void setDistributeTodayPlanCache(Long intelschemaId, String sumStatus, Date startDate) {
        Map<String, Object> planMap = get(intelschemaId);
        // The slot comes from the time of day of startDate; for example, 09:30 today maps to
        // "column2".
        String columnKey = getColumnKeyByTime(startDate);

        IntellAcaountExeInfo intellAcaountExeInfo = new IntellAcaountExeInfo(intelschemaId, startDate, sumStatus);
        // The object is serialized into the slot, and later reads get it back as a map with the
        // fields id, execDate and execstatus.
        planMap.put(columnKey, intellAcaountExeInfo);

        set(intelschemaId, planMap);
    }

    /**
     * 前一天的方案设置成3
     *
     * @param schemaId
     */
    public static void setPreSchemaFinish(Long schemaId) {
        Map<String, Object> planMap = get(schemaId);
        if (planMap != null) {
            // Each slot that exists gets status "3", while slots that are absent stay absent.
            for (int i = 0; i < MAX_COUNT; i++) {
                LinkedHashMap<String, Object> value = (LinkedHashMap<String, Object>) planMap.get(PlanExecCache.VIEW_KEY + i);
                if (value != null) {
                    value.put("execstatus", "3");

                }
            }
        }

        set(schemaId, planMap);
    }

    /**
     * The slot boundaries are built on today's date. A startDate from an earlier day is below
     * time0 and a later day is at or above time20, so both end up in "column5".
     */
    private static String getColumnKeyByTime(Date startDate) {
        Calendar startDateCal = Calendar.getInstance();
        startDateCal.setTime(startDate);

        Calendar time0 = setCalendarHour(0);
        Calendar time4 = setCalendarHour(4);
        Calendar time8 = setCalendarHour(8);
        Calendar time12 = setCalendarHour(12);
        Calendar time16 = setCalendarHour(16);
        Calendar time20 = setCalendarHour(20);

        // The ranges are half-open, so exactly 04:00:00.000 falls in "column1".
        if (whereDate(startDateCal, time0, time4)) {
            return VIEW_KEY + 0;
        } else if (whereDate(startDateCal, time4, time8)) {
            return VIEW_KEY + 1;
        } else if (whereDate(startDateCal, time8, time12)) {
            return VIEW_KEY + 2;
        } else if (whereDate(startDateCal, time12, time16)) {
            return VIEW_KEY + 3;
        } else if (whereDate(startDateCal, time16, time20)) {
            return VIEW_KEY + 4;
        } else {
            return VIEW_KEY + 5;
        }

    }

    /**
     * Reads the slot without the today check. A cached entry is used only when its status is "1";
     * otherwise the schema's first scheduled run is added if its time falls inside that slot.
     */
    public static List<IntellAcaountExeInfo> getCacheProcessingFinishSchema(Long[] schemaIds, int columnIndex) {
        List<IntellAcaountExeInfo> dataList = new ArrayList<>();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (Long id : schemaIds) {
            Map<String, Object> planMap = get(id);
            if (planMap != null) {
                LinkedHashMap<String, Object> value = (LinkedHashMap) planMap.get(VIEW_KEY + columnIndex);

                if (value != null) {

                    Date execDate = null;
                    try {
                        execDate = formatter.parse((String) value.get("execDate"));
                    } catch (Exception e) {
                        logger.error("getCacheProcessingFinishSchema-" + e.toString());
                    }

                    IntellAcaountExeInfo intellAcaountExeInfo = new IntellAcaountExeInfo((Long) value.get("id"), execDate, (String) value.get("execstatus"));
                    if ("1".equals(intellAcaountExeInfo.getExecstatus())) {
                        dataList.add(intellAcaountExeInfo);
                    } else {
                        createPlanExecInfo(dataList, id, columnIndex);

                    }
                } else {
                    createPlanExecInfo(dataList, id, columnIndex);

                }
            } else {
                createPlanExecInfo(dataList, id, columnIndex);

            }
        }

        return dataList;
    }

    /**
     * 计算方案的计划执行信息，执行时间落在指定时段内则加入列表
     *
     * @param dataList
     * @param schemaId
     * @param columnIndex
     */
    private static void createPlanExecInfo(List<IntellAcaountExeInfo> dataList, Long schemaId, int columnIndex) {
        // The first result of the schedule calculation is added only when its time of day lies
        // within the slot given by columnIndex, which must be between 0 and 5.
        IntellAcaountExeInfo intellAcaountExePlanInfo = getFirstPlanExeInfo(schemaId);
        if (intellAcaountExePlanInfo != null) {
            Date exeDate = intellAcaountExePlanInfo.getExecDate();
            String[] dates = {"0:00-03:59", "04:00-07:59", "08:00-11:59", "12:00-15:59", "16:00-19:59","20:00-23:59"};
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String dateStr = dates[columnIndex];
            String[] dateArr = dateStr.split("-");
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            Calendar exeCal = Calendar.getInstance();
            try {
                Date startDate = sdf.parse(dateArr[0]);
                startCal.setTime(startDate);
                Date endDate = sdf.parse(dateArr[1]);
                // Formatting to HH:mm and parsing it back drops the date and the seconds, so all
                // three calendars share one base day and compare by hour and minute only; for
                // example, 11:59:30 becomes 11:59 and counts as inside 08:00-11:59.
                exeDate = sdf.parse(sdf.format(exeDate));
                endCal.setTime(endDate);
                exeCal.setTime(exeDate);
            } catch (ParseException e) {
                logger.error("createPlanExecInfo-" + e.toString());
            }

            // Both ends are inclusive here, unlike whereDate, which excludes the end.
            if (exeCal.compareTo(startCal) >= 0 && exeCal.compareTo(endCal) <= 0) {
                dataList.add(intellAcaountExePlanInfo);
            }
        }
    }

    private static IntellAcaountExeInfo getFirstPlanExeInfo(Long schemaId) {
        // Returns the first element of the calculated schedule, or null when the list is null or
        // empty.
        List<IntellAcaountExeInfo> singleResult = ScheduleCalculateUtil.execShemaCalculate(schemaId);
        if (singleResult != null && singleResult.size() > 0) {
            return singleResult.get(0);
        }

        return null;
    }

    private static boolean whereDate(Calendar startDateCal, Calendar start, Calendar end) {
        return startDateCal.compareTo(start) >= 0 && startDateCal.compareTo(end) < 0;
    }

    /**
     * Returns today's date at the given hour, with minutes, seconds and milliseconds set to zero.
     */
    private static Calendar setCalendarHour(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        return calendar;
    }

    public static void set(Long schemaId, Object value) {
        put(getKey(schemaId), SerializationUtils.toJsonString(value));
    }

    public static void remove(Long schemaId) {
        remove(getKey(schemaId));
    }

    private static String getKey(Long schemaId) {
        return schemaId + "IntellIndexCachePlan";
    }
}
