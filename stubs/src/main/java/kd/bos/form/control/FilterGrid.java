// Stand-in for the host platform's FilterGrid: a filter editor over an entity's filter columns.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * Keeps the entity number, filter columns, pick-list listeners and one filter condition. SetValue
 * replaces the condition, and null gives an empty one. describe prints the entity, the column
 * count and each row's field, compare type and values.
 */
public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void SetValue(FilterCondition condition) {
        state.setState(condition);
    }

    @Override
    public String describe() {
        StringBuilder rows = new StringBuilder();
        for (kd.bos.entity.filter.SimpleFilterRow r : state.getFilterCondition().getFilterRow()) {
            rows.append(rows.length() == 0 ? " " : ", ").append(r.getFieldName()).append(' ').append(r.getCompareType());
            r.getValue().forEach(v -> rows.append(' ').append(v.getValue()));
        }
        return "entity=" + entityNumber + " columns=" + filterColumns.size() + " rows=" + state.getFilterCondition().getFilterRow().size() + rows;
    }

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
        }
    }
}
