package kd.fi.iep.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * With dayStart the date is cut to 00:00:00 of its day, so writers and readers of the same day
	 * get equal values; otherwise the date is returned as it is.
	 */
	public static Date getDateFormat(Date date, boolean dayStart) {
		return dayStart ? getCurrentDayStart(date) : date;
	}

	/**
	 * 当天零点
	 */
	public static Date getCurrentDayStart(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
