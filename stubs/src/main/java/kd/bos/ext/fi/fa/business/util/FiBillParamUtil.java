// Stand-in for the host platform's FiBillParamUtil: reads finance bill parameters, here rows of t_stub_billparam.
package kd.bos.ext.fi.fa.business.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.data.StubDb;

public class FiBillParamUtil {
    /**
     * The parameter's value in the t_stub_billparam row of the app, form and key that meets every
     * filter (a filter on property p tests column fp); false when there is no such row.
     */
    public static boolean getBooleanValue(String appId, String formId, String paramKey, List<QFilter> filters) {
        StringBuilder sql = new StringBuilder("select fvalue from t_stub_billparam where fappid = ? and fformid = ? and fkey = ?");
        for (QFilter filter : filters) {
            sql.append(" and f").append(filter.getProperty()).append(' ').append(filter.getCP()).append(" ?");
        }
        try (PreparedStatement ps = StubDb.connection().prepareStatement(sql.toString())) {
            ps.setString(1, appId);
            ps.setString(2, formId);
            ps.setString(3, paramKey);
            for (int i = 0; i < filters.size(); i++) {
                ps.setObject(i + 4, filters.get(i).getValue());
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }
}
