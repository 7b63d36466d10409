package kd.fi.iep.util;

import java.util.List;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * Quotes each value for an SQL in-list, doubling inner quotes: [a, b'c] gives "'a','b''c'".
	 */
	public static String toSQLString(List<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('\'').append(value.replace("'", "''")).append('\'');
		}
		return sb.toString();
	}
}
