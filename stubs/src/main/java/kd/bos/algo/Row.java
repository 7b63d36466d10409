// Stand-in for the host platform's Row: one row of a DataSet, read by column name or index.
package kd.bos.algo;

import java.util.Date;

public interface Row {

    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    Date getDate(String field);
}
