/*
 * Voucher-statistics skill. It counts general-ledger vouchers in the periods of the current month
 * and of the last three months, both in total and for source type '4'. It derives two
 * automation-rate percentages from those counts. pullData checks the context, builds the date
 * ranges from the current clock, and maps them to period ids. It then runs four counts through
 * executeSql, packs six name/value maps into the result, and adds a total of source-type-4
 * vouchers created inside the context's time window.
 */
package kd.fi.iep.service;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherNumberService implements ISkillRunnable {

    /**
     * Database route for every direct SQL count in this class.
     */
    private static DBRoute ROUTE_FI = DBRoute.of("fi");

    private static final Log logger = LogFactory.getLog(VoucherNumberService.class);


    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        // Start and end times are required, but they only bound getTotalCount. The period
        // statistics ignore them.
        if (skillRunContext == null) {
            throw new KDBizException(ResManager.loadKDString("SkillRunContext不能为空", "VoucherNumberService_0", "fi-iep-formplugin"));
        }
        SkillRunResult skillResult = skillRunContext.getSkillResult();
        String skillNum = skillRunContext.getSkillNum();
        Date startTime = skillRunContext.getStartTime();
        if (startTime == null) {
            throw new KDBizException(ResManager.loadKDString("开始时间不能为空", "VoucherNumberService_1", "fi-iep-formplugin"));
        }
        Date endTime = skillRunContext.getEndTime();
        if (endTime == null) {
            throw new KDBizException(ResManager.loadKDString("结束时间不能为空", "VoucherNumberService_2", "fi-iep-formplugin"));
        }
        // Windows depend on the server clock. In March, the current window is Mar 1 00:00:00.000
        // to Mar 31 23:59:59.000, and the three-month window starts Jan 1 00:00:00.000.
        Date date = new Date();
        Date curMonFirstDay = getFirstMonthDay(date, 0);
        Date curMonLastDay = getLastMonthDay(date, 0);
        Date cur3MonFirstDay = getFirstMonthDay(date, -2);

        // Only periods that begin and end inside each window are included.
        List<Object> currentPeriodIds = getPeriodIds(curMonFirstDay, curMonLastDay);
        List<Object> currentThreePeriodIds = getPeriodIds(cur3MonFirstDay, curMonLastDay);


        // Each pair of calls uses false for all vouchers and true to restrict the count to source
        // type '4'.
        boolean ismechanism = false;
        int curPeriodVoucherSize = getVoucherSizeByFilter(currentPeriodIds, ismechanism);
        ismechanism = true;
        int curPeriodMesVoucherSize = getVoucherSizeByFilter(currentPeriodIds, ismechanism);
        ismechanism = false;
        int cur3PeriodVoucherSize = getVoucherSizeByFilter(currentThreePeriodIds, ismechanism);
        ismechanism = true;
        int cur3PeriodMesVoucherSize = getVoucherSizeByFilter(currentThreePeriodIds, ismechanism);

        List<Map<String, String>> queryResult = genQueryResult(curPeriodVoucherSize, curPeriodMesVoucherSize, cur3PeriodVoucherSize, cur3PeriodMesVoucherSize);

        int total = getTotalCount(startTime, endTime);

        skillResult.setData(queryResult);
        // The date is reset here and then set to the run moment further down, so the run moment is
        // the value returned.
        skillResult.setDate(null);
        skillResult.setSkillNum(skillNum);
        skillResult.setFailCount(0);
        skillResult.setTotalCount(total);
        skillResult.setDate(date);
        logger.info("VoucherNumberApI pullData skillResult: {}", skillResult);
        return skillResult;
    }


    /**
     * 查询总条数
     *
     * @param startTime
     * @param endTime
     * @return total
     */
    private int getTotalCount(Date startTime, Date endTime) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The fragments are joined as they are, which is why each appended condition starts with a
        // space.
        sqlBuilder.append("select count(1) from  t_gl_voucher where" , new Object[0]);
        sqlBuilder.append(" fcreatetime >= ?", new Object[]{startTime});
        sqlBuilder.append(" and fcreatetime <= ?", new Object[]{endTime});
        // The char '4' is bound as a parameter, matching the same filter in
        // getVoucherSizeByFilter.
        sqlBuilder.append(" and fsourcetype = ?", new Object[]{'4'});
        return executeSql(sqlBuilder);
    }

    /**
     * 根据时间查询期间id
     *
     * @param startDate
     * @param endDate
     * @return List<Object> periodIds
     */
    private List<Object> getPeriodIds(Date startDate, Date endDate) {
        List<Object> periodIds = new ArrayList<>();

        // Only the id column is read from each row. The DataSet is closed by try-with-resources,
        // even if iteration fails.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#getPeriodIds",
                "bd_period",
                "id,periodtype.id periodtypeid",
                new QFilter("begindate", ">=", startDate)
                        .and(new QFilter("enddate", "<=", endDate))
                        .toArray(),
                "number asc")) {
            for (Row row : dataset) {
                periodIds.add(row.getLong("id"));
            }
        }
        return periodIds;
    }


    /**
     * 拼接查询结果
     *
     * @param curPeriodVoucherSize
     * @param curPeriodMesVoucherSize
     * @param cur3PeriodVoucherSize
     * @param cur3PeriodMesVoucherSize
     * @return List<Map < String, String>> result
     */
    private List<Map<String, String>> genQueryResult(int curPeriodVoucherSize,
                                                     int curPeriodMesVoucherSize,
                                                     int cur3PeriodVoucherSize,
                                                     int cur3PeriodMesVoucherSize) {
        // The six maps are added in a fixed order. valueType is "0" for counts and "1" for
        // percentages, and number is the key of each entry.
        List<Map<String, String>> result = new ArrayList<>(6);

        Map<String, String> curPeriodVoucherMap = new HashMap<>(4);
        curPeriodVoucherMap.put("name", ResManager.loadKDString("本期凭证数量", "VoucherNumberService_3", "fi-iep-formplugin"));
        curPeriodVoucherMap.put("value", String.valueOf(curPeriodVoucherSize));
        curPeriodVoucherMap.put("valueType", "0");
        curPeriodVoucherMap.put("number", "curPeriodVoucher");

        Map<String, String> curPeriodMesVoucherMap = new HashMap<>(4);
        curPeriodMesVoucherMap.put("name", ResManager.loadKDString("本期机制凭证数量", "VoucherNumberService_4", "fi-iep-formplugin"));
        curPeriodMesVoucherMap.put("value", String.valueOf(curPeriodMesVoucherSize));
        curPeriodMesVoucherMap.put("valueType", "0");
        curPeriodMesVoucherMap.put("number", "curPeriodMesVoucher");

        Map<String, String> curPeriodAutoRateMap = new HashMap<>(4);
        curPeriodAutoRateMap.put("name", ResManager.loadKDString("本期自动化率", "VoucherNumberService_5", "fi-iep-formplugin"));
        String value = "0.00%";
        if (curPeriodVoucherSize != 0) {
            // A zero denominator keeps "0.00%". Otherwise the rate is rounded half-up to two
            // decimals: 37 of 120 gives 3700/120 = 30.833…, which becomes "30.83%". The
            // multiplication by 100 is done in int before conversion.
            value = BigDecimal.valueOf(curPeriodMesVoucherSize * 100).divide(BigDecimal.valueOf(curPeriodVoucherSize), 2, BigDecimal.ROUND_HALF_UP).toString() + '%';
        }
        curPeriodAutoRateMap.put("value", value);
        curPeriodAutoRateMap.put("valueType", "1");
        curPeriodAutoRateMap.put("number", "curPeriodAutoRate");

        Map<String, String> cur3PeriodVoucherMap = new HashMap<>(4);
        cur3PeriodVoucherMap.put("name", ResManager.loadKDString("近三期凭证数量", "VoucherNumberService_6", "fi-iep-formplugin"));
        cur3PeriodVoucherMap.put("value", String.valueOf(cur3PeriodVoucherSize));
        cur3PeriodVoucherMap.put("valueType", "0");
        cur3PeriodVoucherMap.put("number", "cur3PeriodVoucher");

        Map<String, String> cur3PeriodMesVoucherMap = new HashMap<>(4);
        cur3PeriodMesVoucherMap.put("name", ResManager.loadKDString("近三期机制凭证数量", "VoucherNumberService_7", "fi-iep-formplugin"));
        cur3PeriodMesVoucherMap.put("value", String.valueOf(cur3PeriodMesVoucherSize));
        cur3PeriodMesVoucherMap.put("valueType", "0");
        cur3PeriodMesVoucherMap.put("number", "cur3PeriodMesVoucher");

        Map<String, String> cur3PeriodAutoRateMap = new HashMap<>(4);
        cur3PeriodAutoRateMap.put("name", ResManager.loadKDString("近三期自动化率", "VoucherNumberService_8", "fi-iep-formplugin"));
        value = "0.00%";
        if (cur3PeriodVoucherSize != 0) {
            // Same rate formula applied to the three-month counts, for example 90 of 300 gives
            // "30.00%".
            value = BigDecimal.valueOf(cur3PeriodMesVoucherSize * 100).divide(BigDecimal.valueOf(cur3PeriodVoucherSize), 2, BigDecimal.ROUND_HALF_UP).toString() + '%';
        }
        cur3PeriodAutoRateMap.put("value", value);
        cur3PeriodAutoRateMap.put("valueType", "1");
        cur3PeriodAutoRateMap.put("number", "cur3PeriodAutoRate");

        result.add(curPeriodVoucherMap);
        result.add(curPeriodMesVoucherMap);
        result.add(curPeriodAutoRateMap);
        result.add(cur3PeriodVoucherMap);
        result.add(cur3PeriodMesVoucherMap);
        result.add(cur3PeriodAutoRateMap);
        return result;
    }


    private int getVoucherSizeByFilter(List<Object> periodIds, boolean ismechanism) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The trailing space separates "where" from the IN clause that appendIn adds.
        sqlBuilder.append("select count(1) from  t_gl_voucher where " , new Object[0]);
        sqlBuilder.appendIn("fperiodid", periodIds);
        if (ismechanism) {
            sqlBuilder.append("and fsourcetype = ?", new Object[]{'4'});
        }
        return executeSql(sqlBuilder);
    }


    private int executeSql(final SqlBuilder sqlBuilder) {
        return DB.query(ROUTE_FI, sqlBuilder, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                // A count(1) query returns exactly one row, so a single next() positions the
                // cursor on the count.
                rs.next();
                return rs.getInt(1);
            }
        });
    }

    /**
     * 获取相对当前月偏移 month 个月的那个月第一天
     *
     * @param date
     * @param month
     * @return Date
     */
    private static Date getFirstMonthDay(Date date, int month) {
        // Calendar.getInstance() uses the JVM's default time zone, which sets where each day
        // boundary falls.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (month != 0) {
            // Adding to MONTH rolls the year over: January with -2 gives November of the previous
            // year.
            c.add(Calendar.MONTH, month);
        }
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 获取相对当前月偏移 month 个月的那个月最后一天
     *
     * @param date
     * @param month
     * @return Date
     */
    private static Date getLastMonthDay(Date date, int month) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (month != 0) {
            c.add(Calendar.MONTH, month);
        }
        // getActualMaximum is read after the month shift, so February in a leap year gives 29.
        c.set(Calendar.DAY_OF_MONTH,
                c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        // The end boundary is 23:59:59.000, so anything in the final 999 ms of the day falls
        // outside.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
