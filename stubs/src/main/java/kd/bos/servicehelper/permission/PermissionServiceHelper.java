// Stand-in for the host platform's PermissionServiceHelper: answers from t_stub_perm, where a row grants a user a permission item.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * A row of t_stub_perm(fuserid, fentity, fpermitem, forgid) grants the user the permission item on
 * the entity in the organisation forgid (null: in every organisation); a row with fentity '*' makes
 * the user a super user.
 */
public class PermissionServiceHelper {
    private static final String GRANTS = "select forgid from t_stub_perm where fuserid = ? and fentity = ? and fpermitem = ?";

    public static boolean isSuperUser(long userId) {
        return !orgs("select forgid from t_stub_perm where fuserid = ? and fentity = '*'", userId).isEmpty();
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return !orgs(GRANTS, userId, entity, permItem).isEmpty();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgIds = new ArrayList<>();
        for (Long org : orgs(GRANTS, userId, entity, permItem)) {
            if (org == null) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            if (!orgIds.contains(org)) {
                orgIds.add(org);
            }
        }
        return new HasPermOrgResult(false, orgIds);
    }

    /** The forgid of each matching row (null where the row has none). */
    private static List<Long> orgs(String sql, Object... params) {
        return DB.query(DBRoute.meta, sql, params, rs -> {
            List<Long> result = new ArrayList<>();
            while (rs.next()) {
                long org = rs.getLong(1);
                result.add(rs.wasNull() ? null : org);
            }
            return result;
        });
    }
}
