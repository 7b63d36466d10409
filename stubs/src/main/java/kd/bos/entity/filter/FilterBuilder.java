// Stand-in for the host platform's FilterBuilder: turns a FilterCondition on an entity into a QFilter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private final DefaultFilterValueSetter valueSetter;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, DefaultFilterValueSetter valueSetter,
            boolean ignoreUnknown, Object context) {
        this.condition = condition;
        this.valueSetter = valueSetter == null ? new DefaultFilterValueSetter() : valueSetter;
    }

    /**
     * Rows are joined in order by their logic ("0" and, "1" or). The compare type is an operator
     * ("=", "!=", ">", "in", "like", "is null" ...); "105", the one the plug-in writes for a bill
     * status row, is "=". One value is compared with the operator, several give "in"/"not in".
     */
    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<Object> values = valueSetter.getFieldValue(row);
            String cp = "105".equals(row.getCompareType()) || row.getCompareType() == null ? "=" : row.getCompareType();
            Object value = values == null || values.isEmpty() ? null : values.size() == 1 ? values.get(0) : new ArrayList<>(values);
            if (value instanceof List) {
                cp = cp.startsWith("!") || cp.startsWith("not") || "<>".equals(cp) ? "not in" : "in";
            }
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            if (qFilter == null) {
                qFilter = f;
            } else if ("1".equals(row.getLogic())) {
                qFilter.or(f);
            } else {
                qFilter.and(f);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
