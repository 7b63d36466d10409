/*
 * Stores each schema's last execution date as JSON under "<id>IntellIndexCacheLastDate". Days are
 * compared only by DAY_OF_YEAR, so the same day number in different years counts as the same day.
 * When a new start falls on another day, FinishCache data is hidden and every cache of that schema
 * is cleared.
 */
package kd.fi.iep.cache;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;

public class LastDateCache extends AbstractCache {

	/**
	 * Returns true when no date is stored or it deserialises to null. It returns false only when
	 * the stored day-of-year differs from today's.
	 */
	protected static boolean checkIsTodayCache(Long schemaId) {
		String lastDateJson = get(getKey(schemaId));
		if (lastDateJson != null) {
			Date lastdate = SerializationUtils.fromJsonString(lastDateJson,
					Date.class);
			if (lastdate != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(lastdate);
				int lastDay = calendar.get(Calendar.DAY_OF_YEAR);
				calendar.setTime(new Date());
				int today = calendar.get(Calendar.DAY_OF_YEAR);
				if (lastDay != today) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The first call with no stored date only saves the new date. Later calls clear the schema's
	 * caches through IEPCacheUtil before saving a start date that falls on a different day.
	 */
	public static void setDistributeStartDate(Long intelschemaId, Date execstartdate) {
		Date lastdate = get(intelschemaId);
		if (lastdate != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(lastdate);
			int lastDay = calendar.get(Calendar.DAY_OF_YEAR);
			calendar.setTime(execstartdate);
			int execstartDay = calendar.get(Calendar.DAY_OF_YEAR);
			if (lastDay != execstartDay) {
				IEPCacheUtil.clearIndexCache(intelschemaId);
			}
		}
		set(intelschemaId, execstartdate);
	}

	public static Date get(Long schemaId) {
		String dateJSON = AbstractCache.get(getKey(schemaId));
		if (StringUtils.isNotEmpty(dateJSON)) {
			return SerializationUtils.fromJsonString(dateJSON, Date.class);
		}
		return null;
	}

	public static void set(Long schemaId, Object value) {
		put(getKey(schemaId), SerializationUtils.toJsonString(value));
	}

	private static String getKey(Long schemaId) {
		return schemaId + "IntellIndexCacheLastDate";
	}

}
