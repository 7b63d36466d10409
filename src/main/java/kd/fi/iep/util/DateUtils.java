package kd.fi.iep.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

	/**
	 * true gives the start of the date's day, false the start of the next day; together they
	 * bound that day as [start, next start).
	 */
	public static Date getDataFormat(Date date, boolean start) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(DateUtil.getCurrentDayStart(date));
		if (!start) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return cal.getTime();
	}
}
