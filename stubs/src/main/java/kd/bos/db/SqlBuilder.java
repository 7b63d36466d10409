// Stand-in for the host platform's SqlBuilder: SQL text built in pieces, with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.stub.data.Orm;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        if (args != null) {
            Collections.addAll(params, args);
        }
        return this;
    }

    /** Appends " column IN (?, ...) " with the values as parameters (" 1 = 0 " when there are none). */
    public SqlBuilder appendIn(String column, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(column.trim()).append(" IN (").append(Orm.marks(values.size())).append(") ");
        params.addAll(values);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
