/*
 * Supplies list rows: the base provider loads the stored page, then each row whose execstatus
 * equals STATUS_RUNNING gets executedetails from the live IntellSchemeExecInfo of its scheme. Two
 * private helpers count, per scheme, the rows of t_gl_intellschemalog with fsrcbillid above zero;
 * one covers every scheme and keeps its map in a local memory cache built from localConfig, the
 * other covers only the given ids and always queries.
 */
package kd.fi.iep.util;

import static kd.fi.iep.dao.IntellAccountSchemaExecLogDao.STATUS_RUNNING;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.iep.info.IntellSchemeExecInfo;

public class IntellSchemaAndDetailsProvider extends ListDataProvider {

    /**
     * Static, so every cache created through getSchemeFailSumCount() shares this timeout of 60 and
     * the item limit of 100000.
     */
    private static final CacheConfigInfo localConfig = new CacheConfigInfo();

    static {
        localConfig.setMaxItemSize(100000);
        localConfig.setTimeout(60);
    }

    /**
     * 从缓存中获取字段的显示值
     *
     * @param start
     * @param limit
     * @return
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        // ListDataProvider.getData()用数据库中已存储的字段显示值数据填充集合DynamicObjectCollection
        // 这个不是动态字段
        DynamicObjectCollection col = super.getData(start, limit);
        List<Long> intelschemaIds = col.stream().map(dyn -> dyn.getLong("intelschemaid.id")).collect(Collectors.toList());
        // 需要对动态字段进行填充
        col.forEach(dyn -> {
            // Only running rows are refreshed; finished rows keep the details stored in the
            // database.
            if (dyn.get("execstatus").equals(STATUS_RUNNING)) {
                Long intelSchemaId = (Long) dyn.get("intelschemaid.id");
                if (Objects.nonNull(intelSchemaId)) {
                    IntellSchemeExecInfo execInfo = IntellSchemeExecInfo.getInstance(intelSchemaId);
                    // When no live info exists for the scheme id, the stored value is left in
                    // place.
                    if (Objects.nonNull(execInfo)) {
                        // 更新动态字段的值
                        dyn.set("executedetails", execInfo.getExecDetails());
                    }
                }
            }
        });
        return col;
    }

    /**
     *
     * 统计每个方案全量异常标记条数
     * @return java.util.Map<java.lang.Long,java.lang.Integer>
     */
    private Map<Long, Integer> getSchemeFailSumCount() {
        // On a miss under key "schemeIdByfailCount" all schemes are counted and the map is stored;
        // until it expires, callers get that same map.
        LocalMemoryCache localcache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("gl_intellschemalog", "schemeIdByfailCount", localConfig);
        //1分钟刷新一次
        Map<Long, Integer> cacheMap = (Map<Long, Integer>) localcache.get("schemeIdByfailCount");
        if (Objects.isNull(cacheMap)) {
            Map<Long, Integer> schemeIdByfailCount = new HashMap<>(10);
            DB.query(DBRoute.of("fi")
                , "select count(1) failSumPkIdSize,fintelschemaid from t_gl_intellschemalog where fsrcbillid > 0 group by fintelschemaid;"
                , rs -> {
                    while (rs.next()) {
                        // Maps scheme id to its count, e.g. three qualifying log rows for scheme
                        // 42 give 42 → 3; schemes with no such rows are absent.
                        schemeIdByfailCount.put(rs.getLong("fintelschemaid"), rs.getInt("failSumPkIdSize"));
                    }
                    return null;
                }
            );
            localcache.put("schemeIdByfailCount", schemeIdByfailCount);
            cacheMap = schemeIdByfailCount;
        }
        return cacheMap;
    }


    /**
     * 统计指定方案的异常标记条数
     * @param intelschemaIds
     * @return java.util.Map<java.lang.Long,java.lang.Integer>
     */
    private Map<Long, Integer> getSchemeFailSumCount(List<Long> intelschemaIds) {

        // An empty list returns an empty map without querying, which avoids writing "in ()".
        if (intelschemaIds.size() == 0) {
            return new HashMap<>();
        }

        Map<Long, Integer> schemeIdByfailCount = new HashMap<>(intelschemaIds.size());
        // The ids are written into the SQL comma-joined, e.g. [5, 9] gives "in (5,9)".
        String joinIntelschemaIds = kd.bos.dataentity.utils.StringUtils.join(intelschemaIds.toArray(), ",");
        DB.query(DBRoute.of("fi")
                , "select count(1) failSumPkIdSize,fintelschemaid from t_gl_intellschemalog where fintelschemaid in ("
                        + joinIntelschemaIds
                        + ") and fsrcbillid > 0 group by fintelschemaid;"
                , rs -> {
                    while (rs.next()) {
                        schemeIdByfailCount.put(rs.getLong("fintelschemaid"), rs.getInt("failSumPkIdSize"));
                    }
                    return null;
                }
        );
        return schemeIdByfailCount;
    }

}
