package kd.fi.iep.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * 数据集列工具
 */
public class GLUtil {

	/**
	 * 数据集的全部列名
	 */
	public static List<String> getDataSetCols(DataSet ds) {
		return new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
	}

	/**
	 * The column names without the excepted ones, e.g. to drop a join key that the other side
	 * already has.
	 */
	public static List<String> getDataSetCols(DataSet ds, String[] except) {
		List<String> cols = getDataSetCols(ds);
		cols.removeAll(Arrays.asList(except));
		return cols;
	}

	/**
	 * The column names followed by the extra ones, for a set that has since gained those columns.
	 */
	public static List<String> getDataSetColsAdd(DataSet ds, String[] extra) {
		List<String> cols = getDataSetCols(ds);
		cols.addAll(Arrays.asList(extra));
		return cols;
	}
}
