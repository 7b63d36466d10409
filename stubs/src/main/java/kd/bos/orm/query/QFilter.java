// Stand-in for the host platform's QFilter: a condition on an entity's property path, joinable with and/or.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one, each as {"and"|"or", QFilter}, in order. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter other) {
        return nest("and", other);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        return nest("or", other);
    }

    private QFilter nest(String logic, QFilter other) {
        if (other != null) {
            nests.add(new Object[] {logic, other});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] n : nests) {
            sb.insert(0, '(').append(' ').append(n[0]).append(' ').append(n[1]).append(')');
        }
        return sb.toString();
    }
}
