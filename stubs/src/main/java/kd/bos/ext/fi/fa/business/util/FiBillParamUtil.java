// Stand-in for the host platform's FiBillParamUtil: reads finance bill parameters, here rows of t_stub_billparam.
package kd.bos.ext.fi.fa.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class FiBillParamUtil {
    /**
     * The parameter's value in the t_stub_billparam row of the app, form and key that meets every
     * filter (a filter on property p tests column fp); false when there is no such row.
     */
    public static boolean getBooleanValue(String appId, String formId, String paramKey, List<QFilter> filters) {
        StringBuilder sql = new StringBuilder("select fvalue from t_stub_billparam where fappid = ? and fformid = ? and fkey = ?");
        List<Object> params = new ArrayList<>(Arrays.asList(appId, formId, paramKey));
        for (QFilter filter : filters) {
            sql.append(" and f").append(filter.getProperty()).append(' ').append(filter.getCP()).append(" ?");
            params.add(filter.getValue());
        }
        return DB.query(DBRoute.meta, sql.toString(), params.toArray(), rs -> rs.next() && rs.getBoolean(1));
    }
}
