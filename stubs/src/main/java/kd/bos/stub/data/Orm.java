// Stand-in's ORM: entity types from metadata, and queries, loads, saves and deletes on their H2 tables.
package kd.bos.stub.data;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/**
 * Builds entity types from Meta's JSON (head fields, entries with their own tables, multi-select
 * references as row tables) and caches them by id. query turns an ORM select into SQL run on
 * StubDb's connection. Sql resolves dotted paths into LEFT JOINs on entries and referenced tables,
 * aggregates with GROUP BY, QFilters with bound parameters, and LIMIT/OFFSET. load reads head
 * rows, then each entry or multi-select table by "fid". save takes ids from a shared counter,
 * inserts or updates the head, and deletes then reinserts all child rows with fresh "fseq"
 * numbers. delete removes child rows before the heads.
 */
public final class Orm {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<IDataEntityProperty, DynamicObjectType> MUL_TYPES = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(1_800_000_000_000_000_000L);
    private static final Pattern AGGREGATE = Pattern.compile("(?i)^(sum|count|max|min|avg)\\s*\\((.*)\\)$");
    private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+(\\S+)$");
    private static final Pattern BARE_ALIAS = Pattern.compile("(?s)^(.*[^\\s(])\\s+([A-Za-z_][\\w]*)$");

    private Orm() {
    }

    // ---------------------------------------------------------------- types

    /** The entity type of that id; fails when it has no metadata. */
    public static MainEntityType mustType(String id) {
        MainEntityType t = type(id);
        if (t == null) {
            throw new IllegalArgumentException("no metadata for entity " + id);
        }
        return t;
    }

    /** The entity type of that id, built from its metadata; null when there is none. */
    public static MainEntityType type(String id) {
        if (id == null) {
            return null;
        }
        MainEntityType t = TYPES.get(id);
        if (t == null) {
            JSONObject m = Meta.json(id);
            if (m == null) {
                return null;
            }
            t = build(id, m);
            TYPES.put(id, t);
        }
        return t;
    }

    private static MainEntityType build(String id, JSONObject m) {
        MainEntityType t = m.containsKey("billStatus") ? new BillEntityType(id) : new MainEntityType(id);
        t.setDisplayName(new LocaleString(m.getString("name") != null ? m.getString("name") : id));
        t.setAlias(m.getString("table"));
        t.setMeta(m);
        t.addProperty(pk("id", "fid"));
        addFields(t, m.getJSONArray("fields"), m.getString("mainOrg"));
        JSONArray entries = m.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryType et = e.getBooleanValue("link") ? new LinkEntryType(e.getString("key")) : new EntryType(e.getString("key"));
            et.setDisplayName(new LocaleString(e.getString("name") != null ? e.getString("name") : e.getString("key")));
            et.setAlias(e.getString("table"));
            et.setMeta(e);
            et.addProperty(pk("id", "fentryid"));
            et.addProperty(pk("seq", "fseq"));
            addFields(et, e.getJSONArray("fields"), null);
            EntryProp ep = new EntryProp(e.getString("key"), et);
            t.addProperty(ep);
            et.setParent(t);
        }
        return t;
    }

    private static DynamicProperty pk(String name, String column) {
        DynamicProperty p = new DynamicProperty();
        p.setName(name);
        p.setAlias(column);
        return p;
    }

    private static void addFields(EntityType t, JSONArray fields, String mainOrg) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String key = f.getString("key");
            FieldProp p;
            switch (String.valueOf(f.getString("type"))) {
                case "int":
                    p = new IntegerProp();
                    break;
                case "long":
                    p = new BigIntProp();
                    break;
                case "decimal":
                    p = new DecimalProp();
                    break;
                case "date":
                    p = new DateTimeProp();
                    break;
                case "boolean":
                    p = new BooleanProp();
                    break;
                case "combo":
                case "mulcombo":
                    ComboProp c = "combo".equals(f.getString("type")) ? new ComboProp() : new MulComboProp();
                    JSONArray items = f.getJSONArray("items");
                    for (int j = 0; items != null && j < items.size(); j++) {
                        JSONObject it = items.getJSONObject(j);
                        c.getComboItems().add(new ValueMapItem(null, it.getString("value"), new LocaleString(it.getString("name"))));
                    }
                    p = c;
                    break;
                case "ref":
                    BasedataProp b = key.equals(mainOrg) ? new MainOrgProp() : new BasedataProp();
                    b.setBaseEntityId(f.getString("ref"));
                    p = b;
                    break;
                case "mulref":
                    MulBasedataProp mb = new MulBasedataProp();
                    mb.setBaseEntityId(f.getString("ref"));
                    p = mb;
                    break;
                default:
                    p = new TextProp();
            }
            p.setName(key);
            p.setDisplayName(new LocaleString(f.getString("name") != null ? f.getString("name") : key));
            p.setAlias("mulref".equals(f.getString("type")) ? f.getString("table") : StubDb.column(f));
            p.setMustInput(f.getBooleanValue("mustInput"));
            p.setMeta(f);
            t.addProperty(p);
        }
    }

    /** Whether the property holds rows of its own table: an entry or a multi-select reference. */
    public static boolean hasRows(IDataEntityProperty p) {
        return p instanceof EntryProp || p instanceof MulBasedataProp;
    }

    /** The row type of an entry, or of a multi-select reference (rows with "fbasedataid"). */
    public static DynamicObjectType rowType(IDataEntityProperty p) {
        if (p instanceof EntryProp) {
            return ((EntryProp) p).getItemType();
        }
        return MUL_TYPES.computeIfAbsent(p, k -> {
            DynamicObjectType t = new DynamicObjectType(k.getName());
            t.setAlias(k.getAlias());
            t.setParent(k.getParent());
            t.addProperty(pk("id", "fpkid"));
            BasedataProp b = new BasedataProp();
            b.setName("fbasedataid");
            b.setAlias("fbasedataid");
            b.setBaseEntityId(((MulBasedataProp) k).getBaseEntityId());
            t.addProperty(b);
            return t;
        });
    }

    private static boolean textPk(DynamicObjectType t) {
        return "text".equals(t.getMeta().getString("pktype"));
    }

    public static long newId() {
        return SEQ.incrementAndGet();
    }

    // ---------------------------------------------------------------- queries

    /** Runs an ORM select on an entity: columns as written (or their aliases), rows as values. */
    public static RowSet query(String entity, String select, QFilter[] filters, String orderBy, int top, int start) {
        MainEntityType t = mustType(entity);
        Sql q = new Sql(t);
        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        boolean agg = false;
        for (String item : splitTop(select == null || select.trim().isEmpty() ? "id" : select)) {
            String[] ea = exprAlias(item);
            Matcher fm = AGGREGATE.matcher(ea[0]);
            String sql;
            if (fm.matches()) {
                agg = true;
                String inner = fm.group(2).trim();
                boolean distinct = inner.toLowerCase().startsWith("distinct ");
                if (distinct) {
                    inner = inner.substring(9).trim();
                }
                String arg = inner.equals("1") || inner.equals("*") ? inner : q.col(inner);
                sql = fm.group(1) + "(" + (distinct ? "DISTINCT " : "") + arg + ")";
            } else {
                sql = q.col(ea[0]);
                groups.add(sql);
            }
            exprs.add(sql);
            names.add(ea[1]);
        }
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < exprs.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(exprs.get(i)).append(" AS c").append(i);
        }
        String where = q.where(filters);
        String order = q.order(orderBy, names);
        sb.append(" FROM ").append(t.getAlias()).append(" t0").append(q.joins).append(where);
        if (agg && !groups.isEmpty()) {
            sb.append(" GROUP BY ").append(String.join(", ", groups));
        }
        sb.append(order);
        if (top > 0 || start > 0) {
            sb.append(" LIMIT ").append(top > 0 ? top : Integer.MAX_VALUE).append(" OFFSET ").append(Math.max(start, 0));
        }
        return new RowSet(names.toArray(new String[0]), select(sb.toString(), q.params, null));
    }

    /** Primary keys of the entity's rows the filters select, in order, each once. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        RowSet rs = query(entity, "id", filters, orderBy, -1, 0);
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        while (rs.hasNext() && (top <= 0 || ids.size() < top)) {
            ids.add(rs.next().get(0));
        }
        return new ArrayList<>(ids);
    }

    /** The query's rows as DynamicObjects whose properties are the selected columns. */
    public static DynamicObjectCollection toObjects(RowSet rs) {
        DynamicObjectType t = new DynamicObjectType("queryresult");
        for (String c : rs.columns()) {
            DynamicProperty p = new DynamicProperty();
            p.setName(c);
            t.addProperty(p);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(t);
        while (rs.hasNext()) {
            kd.bos.algo.Row r = rs.next();
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < rs.columns().length; i++) {
                o.getValues().put(rs.columns()[i], r.get(i));
            }
            out.add(o);
        }
        return out;
    }

    private static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            }
            if (ch == ',' && depth == 0) {
                if (cur.toString().trim().length() > 0) {
                    out.add(cur.toString().trim());
                }
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        if (cur.toString().trim().length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    private static String[] exprAlias(String item) {
        Matcher m = AS_ALIAS.matcher(item);
        if (m.matches()) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        m = BARE_ALIAS.matcher(item);
        if (m.matches() && !m.group(1).trim().toLowerCase().endsWith("distinct")) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        return new String[] {item.trim(), item.trim()};
    }

    /** Builds the joins, column references and parameters of one ORM select. */
    private static final class Sql {
        private final MainEntityType main;
        private final StringBuilder joins = new StringBuilder();
        private final Map<String, String> aliases = new LinkedHashMap<>();
        private final List<Object> params = new ArrayList<>();

        Sql(MainEntityType main) {
            this.main = main;
            aliases.put("", "t0");
        }

        private String join(String path, String table, String on) {
            String a = aliases.get(path.toLowerCase());
            if (a == null) {
                a = "t" + aliases.size();
                aliases.put(path.toLowerCase(), a);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(on.replace("$", a));
            }
            return a;
        }

        String col(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType cur = main;
            String alias = "t0";
            String done = "";
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                IDataEntityProperty p = cur.getProperties().get(seg);
                if (p == null && cur instanceof MainEntityType) {
                    for (IDataEntityProperty e : cur.getProperties()) {
                        if (e instanceof EntryProp && ((EntryProp) e).getItemType().getProperties().get(seg) != null) {
                            alias = join(done + e.getName(), ((EntryProp) e).getItemType().getAlias(), "$.fid = " + alias + ".fid");
                            done = done + e.getName() + ".";
                            cur = ((EntryProp) e).getItemType();
                            p = cur.getProperties().get(seg);
                            break;
                        }
                    }
                }
                if (p == null) {
                    throw new IllegalArgumentException("entity " + main.getName() + " has no property " + path);
                }
                if (p instanceof EntryProp) {
                    EntryType et = ((EntryProp) p).getItemType();
                    alias = join(done + seg, et.getAlias(), "$.fid = " + alias + ".fid");
                    cur = et;
                    if (last) {
                        return alias + ".fentryid";
                    }
                } else if (p instanceof MulBasedataProp) {
                    alias = join(done + seg, p.getAlias(), "$.fid = " + alias + "." + cur.getPrimaryKey().getAlias());
                    cur = rowType(p);
                    if (last) {
                        return alias + ".fbasedataid";
                    }
                } else if (p instanceof BasedataProp) {
                    if (last || (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]))) {
                        return alias + "." + p.getAlias();
                    }
                    MainEntityType ref = type(((BasedataProp) p).getBaseEntityId());
                    if (ref == null) {
                        throw new IllegalArgumentException("no metadata for " + ((BasedataProp) p).getBaseEntityId() + " (" + path + ")");
                    }
                    alias = join(done + seg, ref.getAlias(), "$.fid = " + alias + "." + p.getAlias());
                    cur = ref;
                } else {
                    if (!last) {
                        throw new IllegalArgumentException("entity " + main.getName() + ": " + seg + " is no reference (" + path + ")");
                    }
                    return alias + "." + p.getAlias();
                }
                done = done + seg + ".";
            }
            return alias + ".fid";
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    parts.add(filter(f));
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        private String filter(QFilter f) {
            String s = cond(f);
            for (Object[] n : f.getNests()) {
                s = "(" + s + " " + n[0] + " " + filter((QFilter) n[1]) + ")";
            }
            return s;
        }

        private String cond(QFilter f) {
            String prop = f.getProperty();
            String cp = f.getCP();
            Object v = f.getValue();
            if (prop.matches("\\d+") && cp.matches("=|!=|<>|>|>=|<|<=")) {
                params.add(v);
                return prop + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            }
            String c = col(prop);
            switch (cp) {
                case "is null":
                    return c + " IS NULL";
                case "is not null":
                    return c + " IS NOT NULL";
                case "in":
                case "not in":
                    List<Object> vs = values(v);
                    if (vs.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    params.addAll(vs);
                    return c + ("in".equals(cp) ? " IN (" : " NOT IN (") + marks(vs.size()) + ")";
                case "ftlike":
                    params.add("%" + v + "%");
                    return c + " LIKE ?";
                case "like":
                case "not like":
                    params.add(v);
                    return c + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                    if (v == null) {
                        return "=".equals(cp) ? c + " IS NULL" : cp.contains("<") && cp.contains(">") || "!=".equals(cp) ? c + " IS NOT NULL" : "1 = 0";
                    }
                    params.add(v);
                    return c + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
                default:
                    throw new IllegalArgumentException("QFilter operator not supported by the stand-in: " + cp);
            }
        }

        String order(String orderBy, List<String> names) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> parts = new ArrayList<>();
            for (String one : orderBy.split(",")) {
                String[] p = one.trim().split("\\s+");
                int idx = -1;
                for (int i = 0; i < names.size(); i++) {
                    if (names.get(i).equalsIgnoreCase(p[0])) {
                        idx = i;
                    }
                }
                String c = idx >= 0 ? "c" + idx : col(p[0]);
                parts.add(c + (p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? " DESC" : ""));
            }
            return " ORDER BY " + String.join(", ", parts);
        }
    }

    /** A value, collection or array as a list of parameters (bind converts each). */
    private static List<Object> values(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                out.add(java.lang.reflect.Array.get(v, i));
            }
        } else if (v != null) {
            out.add(v);
        }
        return out;
    }

    /** "?, ?, ..." for n parameters. */
    public static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    /** A Java value as a JDBC parameter. */
    private static Object sqlValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** A JDBC value as the platform hands it out. */
    private static Object javaValue(Object v) throws SQLException {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Clob) {
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        return v;
    }

    public static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, sqlValue(params.get(i)));
        }
    }

    /** The rows of a query; cols, when given, gets the query's column labels (lower case). */
    private static List<Object[]> select(String sql, List<?> params, List<String> cols) {
        try (PreparedStatement ps = StubDb.connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                if (cols != null) {
                    cols.clear();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        cols.add(md.getColumnLabel(i).toLowerCase());
                    }
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] r = new Object[md.getColumnCount()];
                    for (int i = 0; i < r.length; i++) {
                        r[i] = javaValue(rs.getObject(i + 1));
                    }
                    rows.add(r);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static int update(String sql, List<?> params) {
        try (PreparedStatement ps = StubDb.connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    // ---------------------------------------------------------------- load

    /** Loads whole data entities (head, entries, multi-select rows) by primary key, in the order given. */
    public static List<DynamicObject> load(MainEntityType t, List<?> pks) {
        List<DynamicObject> out = new ArrayList<>();
        if (pks.isEmpty()) {
            return out;
        }
        Map<String, Object[]> heads = new LinkedHashMap<>();
        List<String> cols = new ArrayList<>();
        for (Object[] r : selectIn(t, "fid", pks, cols, "")) {
            heads.put(String.valueOf(r[0]), r);
        }
        for (Object pk : pks) {
            Object[] r = heads.get(String.valueOf(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk));
            if (r == null) {
                continue;
            }
            DynamicObject o = new DynamicObject(t);
            fill(o, t, cols, r);
            out.add(o);
        }
        return out;
    }

    private static List<Object[]> selectIn(DynamicObjectType t, String col, List<?> keys, List<String> cols, String order) {
        if (keys.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> vs = values(keys);
        return select("SELECT * FROM " + t.getAlias() + " WHERE " + col + " IN ("
                + marks(vs.size()) + ")" + order, vs, cols);
    }

    private static void fill(DynamicObject o, DynamicObjectType t, List<String> cols, Object[] r) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (hasRows(p) || p.isDbIgnore() || p.getAlias() == null) {
                continue;
            }
            int i = cols.indexOf(p.getAlias().toLowerCase());
            if (i < 0) {
                continue;
            }
            Object v = r[i];
            if (p instanceof FieldProp && "localetext".equals(((FieldProp) p).getMeta().getString("type"))) {
                v = new OrmLocaleValue(v == null ? null : v.toString());
            }
            o.getValues().put(p.getName(), v);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (hasRows(p)) {
                DynamicObjectType rt = rowType(p);
                DynamicObjectCollection rows = new DynamicObjectCollection(rt);
                List<String> rc = new ArrayList<>();
                for (Object[] row : selectIn(rt, "fid", List.of(o.getPkValue()), rc, p instanceof EntryProp ? " ORDER BY fseq, fentryid" : " ORDER BY fpkid")) {
                    DynamicObject e = new DynamicObject(rt);
                    fill(e, rt, rc, row);
                    rows.add(e);
                }
                o.getValues().put(p.getName(), rows);
            }
        }
    }

    /** The referenced data entity of a reference's id, or null when there is none. */
    public static DynamicObject loadRef(String entity, Object id) {
        MainEntityType t = type(entity);
        if (t == null || id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0)) {
            return null;
        }
        List<DynamicObject> l = load(t, List.of(id));
        return l.isEmpty() ? null : l.get(0);
    }

    // ---------------------------------------------------------------- save / delete

    /** Inserts or updates the data entities (with entries and multi-select rows); new ones get ids. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            if (o != null) {
                saveOne(o, (MainEntityType) o.getDataEntityType());
            }
        }
        return objs;
    }

    private static boolean emptyPk(Object pk) {
        return pk == null || "".equals(pk.toString().trim()) || "0".equals(pk.toString().trim());
    }

    private static void saveOne(DynamicObject o, MainEntityType t) {
        Object pk = o.getPkValue();
        boolean exists = false;
        if (emptyPk(pk)) {
            pk = textPk(t) ? String.valueOf(newId()) : (Object) newId();
            o.set("id", pk);
        } else {
            exists = !select("SELECT 1 FROM " + t.getAlias() + " WHERE fid = ?", List.of(pk), null).isEmpty();
        }
        writeRow(t, o, "fid", pk, null, null, exists);
        for (IDataEntityProperty p : t.getProperties()) {
            if (hasRows(p)) {
                saveRows(o, p, pk);
            }
        }
    }

    private static void saveRows(DynamicObject o, IDataEntityProperty p, Object pk) {
        DynamicObjectType rt = rowType(p);
        update("DELETE FROM " + rt.getAlias() + " WHERE fid = ?", List.of(pk));
        DynamicObjectCollection rows = (DynamicObjectCollection) o.get(p.getName());
        int seq = 0;
        for (DynamicObject row : rows) {
            Object id = row.getPkValue();
            if (emptyPk(id)) {
                id = newId();
                row.set("id", id);
            }
            if (p instanceof EntryProp) {
                row.set("seq", ++seq);
            }
            writeRow(rt, row, p instanceof EntryProp ? "fentryid" : "fpkid", id, "fid", pk, false);
        }
    }

    private static void writeRow(DynamicObjectType t, DynamicObject o, String pkCol, Object pk, String parentCol,
            Object parent, boolean update) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (hasRows(p) || p.isDbIgnore() || p.getAlias() == null
                    || "id".equals(p.getName()) || !(p instanceof FieldProp || "seq".equals(p.getName()))) {
                continue;
            }
            Object v = o.getValues().get(p.getName());
            if (v == null && p instanceof BasedataProp) {
                v = o.getValues().get(p.getName() + "_id");
            }
            String fill = p instanceof FieldProp ? ((FieldProp) p).getMeta().getString("fill") : null;
            if ("modifier".equals(fill)) {
                // The platform sets the modifier on every save.
                v = RequestContext.get().getCurrUserId();
                o.set(p.getName(), v);
            } else if (v == null && !update && p instanceof FieldProp) {
                // Fields the platform fills on creation: metadata "fill": "now" (create time) or "user" (creator),
                // else the field's "default" value.
                v = "now".equals(fill) ? new Date() : "user".equals(fill) ? (Object) RequestContext.get().getCurrUserId() : ((FieldProp) p).getMeta().get("default");
                if (v != null) {
                    o.set(p.getName(), v);
                }
            }
            cols.add(p.getAlias());
            vals.add(storeValue(p, v));
        }
        String sql;
        if (update) {
            sql = "UPDATE " + t.getAlias() + " SET " + String.join(" = ?, ", cols) + (cols.isEmpty() ? pkCol + " = " + pkCol : " = ?")
                    + " WHERE " + pkCol + " = ?";
            vals.add(pk);
        } else {
            cols.add(0, pkCol);
            vals.add(0, pk);
            if (parentCol != null) {
                cols.add(parentCol);
                vals.add(parent);
            }
            sql = "INSERT INTO " + t.getAlias() + " (" + String.join(", ", cols) + ") VALUES ("
                    + marks(cols.size()) + ")";
        }
        update(sql, vals);
    }

    private static Object storeValue(IDataEntityProperty p, Object v) {
        v = sqlValue(v);
        if (v != null) {
            if (p instanceof BooleanProp && !(v instanceof Boolean)) {
                return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            }
            return v;
        }
        if (p instanceof BooleanProp) {
            return false;
        }
        if (p instanceof IntegerProp || p instanceof BigIntProp || p instanceof DecimalProp) {
            return 0;
        }
        if (p instanceof BasedataProp) {
            MainEntityType ref = type(((BasedataProp) p).getBaseEntityId());
            return ref != null && textPk(ref) ? null : 0L;
        }
        return null;
    }

    /** Deletes the data entities (and their entry and multi-select rows) of those primary keys. */
    public static int delete(MainEntityType t, List<?> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        List<Object> vs = values(pks);
        String in = " IN (" + marks(vs.size()) + ")";
        for (IDataEntityProperty p : t.getProperties()) {
            if (hasRows(p)) {
                update("DELETE FROM " + rowType(p).getAlias() + " WHERE fid" + in, vs);
            }
        }
        return update("DELETE FROM " + t.getAlias() + " WHERE fid" + in, vs);
    }

    public static int delete(String entity, QFilter[] filters) {
        return delete(mustType(entity), ids(entity, filters, null, -1));
    }
}
