// Stand-in for the host platform's DB: raw SQL on a route, run on the stand-in's H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import kd.bos.stub.data.Orm;
import kd.bos.stub.data.StubDb;

public class DB {

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    /**
     * The route is never read: every query, update and batch here runs on the one connection
     * StubDb gives, whereas the platform runs it on the database the route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = StubDb.connection().prepareStatement(trim(sql))) {
            Orm.bind(ps, params == null ? List.of() : Arrays.asList(params));
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = StubDb.connection().prepareStatement(trim(sql))) {
            Orm.bind(ps, params == null ? List.of() : Arrays.asList(params));
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = StubDb.connection().prepareStatement(trim(sql))) {
            for (Object[] row : params) {
                Orm.bind(ps, Arrays.asList(row));
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** The platform's drivers take one statement with a trailing ';'; JDBC does not. */
    private static String trim(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }
}
