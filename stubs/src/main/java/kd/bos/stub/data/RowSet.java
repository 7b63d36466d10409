// Stand-in's DataSet: rows held in memory, read once, with select/join/groupBy/orderBy/filter.
package kd.bos.stub.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowSet implements DataSet {

    private final String[] cols;
    private final List<Object[]> rows;
    private int pos;

    public RowSet(String[] cols, List<Object[]> rows) {
        this.cols = cols;
        this.rows = rows;
    }

    public String[] columns() {
        return cols;
    }

    private List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    int index(String name) {
        for (int i = 0; i < cols.length; i++) {
            if (cols[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no column " + name + " in " + Arrays.toString(cols));
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(cols);
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new R(rows.get(pos++));
    }

    @Override
    public java.util.Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        return new RowSet(cols, new ArrayList<>(rest()));
    }

    @Override
    public DataSet select(String... fields) {
        return select(false, fields);
    }

    @Override
    public DataSet select(boolean distinct, String[] fields) {
        List<String> names = new ArrayList<>();
        List<Integer> idx = new ArrayList<>();
        for (String f : fields) {
            for (String one : f.split(",")) {
                String[] p = nameAlias(one);
                idx.add(index(p[0]));
                names.add(p[p.length - 1]);
            }
        }
        List<Object[]> out = new ArrayList<>();
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] r : rest()) {
            Object[] n = new Object[idx.size()];
            for (int i = 0; i < n.length; i++) {
                n[i] = r[idx.get(i)];
            }
            if (!distinct || seen.add(Arrays.asList(n))) {
                out.add(n);
            }
        }
        return new RowSet(names.toArray(new String[0]), out);
    }

    /** A field as "name", "name alias" or "name as alias": the name first, the column's name last. */
    private static String[] nameAlias(String field) {
        return field.trim().split("\\s+(?i:as\\s+)?");
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            for (String one : f.split(",")) {
                String[] p = one.trim().split("\\s+");
                int i = index(p[0]);
                Comparator<Object[]> c = (a, b) -> compare(a[i], b[i]);
                if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
        }
        List<Object[]> out = new ArrayList<>(rest());
        if (cmp != null) {
            out.sort(cmp);
        }
        return new RowSet(cols, out);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> r = rest();
        return new RowSet(cols, new ArrayList<>(r.subList(0, Math.min(n, r.size()))));
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rest());
        out.addAll(((RowSet) other).rest());
        return new RowSet(cols, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Group(fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new Join((RowSet) other, true);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new Join((RowSet) other, false);
    }

    /**
     * Closing here only moves the read position past the last row, so any later read, select, join
     * or group on this set sees no rows. The platform's DataSet releases the resources behind the
     * set when it is closed.
     */
    @Override
    public void close() {
        pos = rows.size();
    }

    private final class R implements Row {
        private final Object[] v;

        R(Object[] v) {
            this.v = v;
        }

        @Override
        public Object get(String field) {
            return v[index(field)];
        }

        @Override
        public Object get(int index) {
            return v[index];
        }

        @Override
        public String getString(String field) {
            Object o = get(field);
            return o == null ? null : o.toString();
        }

        @Override
        public Long getLong(String field) {
            Object o = get(field);
            return o == null ? null : o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString().trim());
        }

        @Override
        public Integer getInteger(String field) {
            Long l = getLong(field);
            return l == null ? null : l.intValue();
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }

        @Override
        public String toString() {
            return Arrays.toString(v);
        }
    }

    private final class Group implements GroupbyDataSet {
        private final String[] keys;
        private boolean count;

        Group(String[] keys) {
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet count() {
            count = true;
            return this;
        }

        @Override
        public DataSet finish() {
            int[] ki = Arrays.stream(keys).mapToInt(RowSet.this::index).toArray();
            Map<List<Object>, Integer> groups = new LinkedHashMap<>();
            for (Object[] r : rest()) {
                List<Object> k = new ArrayList<>();
                for (int i : ki) {
                    k.add(r[i]);
                }
                groups.merge(k, 1, Integer::sum);
            }
            List<Object[]> out = new ArrayList<>();
            for (Map.Entry<List<Object>, Integer> g : groups.entrySet()) {
                Object[] n = Arrays.copyOf(g.getKey().toArray(), keys.length + (count ? 1 : 0));
                if (count) {
                    n[keys.length] = g.getValue();
                }
                out.add(n);
            }
            String[] names = Arrays.copyOf(keys, keys.length + (count ? 1 : 0));
            if (count) {
                names[keys.length] = "count";
            }
            return new RowSet(names, out);
        }
    }

    private final class Join implements JoinDataSet {
        private final RowSet right;
        private final boolean left;
        private final List<int[]> on = new ArrayList<>();
        private String[] leftFields = cols;
        private String[] rightFields = new String[0];

        Join(RowSet right, boolean left) {
            this.right = right;
            this.left = left;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new int[] {index(leftField), right.index(rightField)});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            String[] names = new String[leftFields.length + rightFields.length];
            int[] li = new int[leftFields.length];
            int[] ri = new int[rightFields.length];
            for (int i = 0; i < li.length; i++) {
                String[] p = nameAlias(leftFields[i]);
                li[i] = index(p[0]);
                names[i] = p[p.length - 1];
            }
            for (int i = 0; i < ri.length; i++) {
                String[] p = nameAlias(rightFields[i]);
                ri[i] = right.index(p[0]);
                names[li.length + i] = p[p.length - 1];
            }
            List<Object[]> rs = right.rest();
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : rest()) {
                boolean hit = false;
                for (Object[] r : rs) {
                    boolean eq = true;
                    for (int[] o : on) {
                        eq &= l[o[0]] != null && compare(l[o[0]], r[o[1]]) == 0;
                    }
                    if (eq) {
                        hit = true;
                        out.add(row(l, r, li, ri));
                    }
                }
                if (!hit && left) {
                    out.add(row(l, null, li, ri));
                }
            }
            return new RowSet(names, out);
        }

        private Object[] row(Object[] l, Object[] r, int[] li, int[] ri) {
            Object[] n = new Object[li.length + ri.length];
            for (int i = 0; i < li.length; i++) {
                n[i] = l[li[i]];
            }
            for (int i = 0; i < ri.length; i++) {
                n[li.length + i] = r == null ? null : r[ri[i]];
            }
            return n;
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(cols) + " " + rest().size() + " row(s)";
    }
}
