// Stand-in's database: one H2 in-memory database behind every DBRoute, its schema built from the metadata.
package kd.bos.stub.data;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.h2.tools.RunScript;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class StubDb {

    public static final String URL = "jdbc:h2:mem:iep;DB_CLOSE_DELAY=-1;MODE=MySQL;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY";

    private static Connection shared;
    private static boolean ready;
    private static final ThreadLocal<Deque<Connection>> TX = ThreadLocal.withInitial(ArrayDeque::new);

    private StubDb() {
    }

    /** The connection of the innermost open transaction of this thread, else the shared one. */
    public static synchronized Connection connection() {
        Connection tx = TX.get().peek();
        if (tx != null) {
            return tx;
        }
        return shared();
    }

    private static Connection shared() {
        try {
            if (shared == null || shared.isClosed()) {
                shared = DriverManager.getConnection(URL, "sa", "");
            }
            if (!ready) {
                ready = true;
                createSchema(shared);
            }
            return shared;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Opens a new transaction on its own connection; later calls on this thread use it until it ends. */
    public static synchronized void begin() {
        shared();
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            c.setAutoCommit(false);
            TX.get().push(c);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Ends this thread's innermost transaction: commits it, or rolls it back. */
    public static synchronized void end(boolean commit) {
        Connection c = TX.get().pop();
        try {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
            c.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized void reset() {
        try {
            for (Connection c : TX.get()) {
                c.close();
            }
            TX.get().clear();
            try (Statement st = shared().createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
            createSchema(shared);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs a SQL script given as a file path or a classpath resource. */
    public static void runScript(String pathOrClasspath) {
        Path p = Path.of(pathOrClasspath);
        try (Reader r = Files.exists(p) ? Files.newBufferedReader(p, StandardCharsets.UTF_8) : resource(pathOrClasspath)) {
            if (r == null) {
                throw new IllegalArgumentException("no such script: " + pathOrClasspath);
            }
            RunScript.execute(connection(), r);
        } catch (Exception e) {
            throw new IllegalStateException(pathOrClasspath + ": " + e.getMessage(), e);
        }
    }

    private static Reader resource(String name) {
        InputStream in = StubDb.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
        return in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /** Runs a statement; a query comes back as a text table, anything else as its update count. */
    public static String format(String sql) {
        try (Statement st = connection().createStatement()) {
            if (!st.execute(sql)) {
                return st.getUpdateCount() + " row(s)";
            }
            try (ResultSet rs = st.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                List<String[]> rows = new ArrayList<>();
                String[] head = new String[n];
                for (int i = 0; i < n; i++) {
                    head[i] = md.getColumnLabel(i + 1).toLowerCase();
                }
                rows.add(head);
                while (rs.next()) {
                    String[] r = new String[n];
                    for (int i = 0; i < n; i++) {
                        r[i] = String.valueOf(rs.getObject(i + 1));
                    }
                    rows.add(r);
                }
                int[] w = new int[n];
                for (String[] r : rows) {
                    for (int i = 0; i < n; i++) {
                        w[i] = Math.max(w[i], r[i].length());
                    }
                }
                StringBuilder sb = new StringBuilder();
                for (String[] r : rows) {
                    for (int i = 0; i < n; i++) {
                        sb.append(i == 0 ? "" : " | ").append(r[i]).append(" ".repeat(w[i] - r[i].length()));
                    }
                    sb.append('\n');
                }
                sb.append(rows.size() - 1).append(" row(s)");
                return sb.toString();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void createSchema(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String id : Meta.ids()) {
                JSONObject m = Meta.json(id);
                String table = m.getString("table");
                if (table == null) {
                    continue;
                }
                String pk = "text".equals(m.getString("pktype")) ? "VARCHAR" : "BIGINT";
                st.execute("CREATE TABLE IF NOT EXISTS " + table + " (fid " + pk + " PRIMARY KEY)");
                columns(st, table, m.getJSONArray("fields"), pk);
                JSONArray entries = m.getJSONArray("entries");
                for (int i = 0; entries != null && i < entries.size(); i++) {
                    JSONObject e = entries.getJSONObject(i);
                    String et = e.getString("table");
                    st.execute("CREATE TABLE IF NOT EXISTS " + et + " (fentryid BIGINT PRIMARY KEY, fid " + pk
                            + ", fseq INT DEFAULT 0)");
                    columns(st, et, e.getJSONArray("fields"), "BIGINT");
                }
            }
        }
        for (String script : new String[] {"stubdb/platform.sql", "stubdb/host.sql"}) {
            Reader r = resource(script);
            if (r != null) {
                RunScript.execute(c, r);
            }
        }
    }

    private static void columns(Statement st, String table, JSONArray fields, String ownerPk) throws SQLException {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String type = f.getString("type");
            if ("mulref".equals(type)) {
                st.execute("CREATE TABLE IF NOT EXISTS " + f.getString("table") + " (fpkid BIGINT PRIMARY KEY, fid "
                        + ownerPk + ", fbasedataid " + refPk(f) + ")");
                continue;
            }
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column(f) + " " + sqlType(f));
        }
    }

    public static String column(JSONObject f) {
        String c = f.getString("column");
        return c != null ? c : "f" + f.getString("key");
    }

    private static String refPk(JSONObject f) {
        JSONObject ref = Meta.json(f.getString("ref"));
        return ref != null && "text".equals(ref.getString("pktype")) ? "VARCHAR" : "BIGINT";
    }

    private static String sqlType(JSONObject f) {
        switch (String.valueOf(f.getString("type"))) {
            case "int":
                return "INT DEFAULT 0";
            case "long":
                return "BIGINT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN DEFAULT FALSE";
            case "ref":
                String pk = refPk(f);
                return "BIGINT".equals(pk) ? "BIGINT DEFAULT 0" : pk;
            default:
                return "VARCHAR";
        }
    }
}
