package kd.fi.iep.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 数据集取值工具
 */
public class DataSetHelper {

	/**
	 * Reads the column from a copy, so the set itself stays unread for the caller. With
	 * distinctNonZero each id is taken once and null and 0 are left out, as an "in" filter wants;
	 * otherwise every non-null value is taken in row order.
	 */
	public static List<Long> extractLongColumnValues(DataSet ds, String field, boolean distinctNonZero) {
		Collection<Long> values = distinctNonZero ? new LinkedHashSet<>() : new ArrayList<>();
		try (DataSet copy = ds.copy()) {
			for (Row row : copy) {
				Long value = row.getLong(field);
				if (value != null && !(distinctNonZero && value == 0L)) {
					values.add(value);
				}
			}
		}
		return new ArrayList<>(values);
	}
}
