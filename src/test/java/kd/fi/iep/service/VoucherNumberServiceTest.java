/*
 * Checks VoucherNumberService.pullData. It refuses a null context and a context without a start or
 * end time. Over a one-month window of filing/vouchers.sql, it returns six figures: voucher
 * counts, machine-made counts and auto rates, for the current period and for the last three
 * periods.
 */
package kd.fi.iep.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.stub.data.StubDb;
import kd.bos.stub.host.Texts;

class VoucherNumberServiceTest {

    @Test
    void pullDataRefusesContextWithoutStartTime() {
        SkillRunContext context = new SkillRunContext();
        context.setSkillNum("voucherNumber");
        context.setEndTime(new Date());

        // With the end time set but no start, the start-time message comes out.
        KDBizException e = assertThrows(KDBizException.class, () -> new VoucherNumberService().pullData(context));
        assertEquals("开始时间不能为空", e.getMessage());
    }

    @Test
    void pullDataRefusesMissingContextOrEndTime() {
        SkillRunContext context = new SkillRunContext();
        context.setStartTime(new Date());

        // A null context is refused before any time is checked.
        assertEquals("SkillRunContext不能为空",
                assertThrows(KDBizException.class, () -> new VoucherNumberService().pullData(null)).getMessage());
        assertEquals("结束时间不能为空",
                assertThrows(KDBizException.class, () -> new VoucherNumberService().pullData(context)).getMessage());
    }

    @Test
    void pullDataCountsVouchersOfThisPeriodAndTheLastThree() {
        StubDb.reset();
        StubDb.runScript("filing/vouchers.sql");
        SkillRunContext context = new SkillRunContext();
        context.setSkillNum("voucherNumber");
        context.setStartTime(Texts.parseDate("2024-05-01"));
        context.setEndTime(Texts.parseDate("2024-05-31 23:59:59"));

        SkillRunResult result = new VoucherNumberService().pullData(context);

        // Keyed by number so the values compare regardless of order; the valueType list below then
        // checks the order.
        Map<String, String> values = result.getData().stream().collect(Collectors.toMap(m -> m.get("number"), m -> m.get("value")));
        // Each rate is machine-made over all vouchers, to two decimals: 2/3 gives 66.67% and 3/6
        // gives 50.00%.
        assertEquals(Map.of("curPeriodVoucher", "3", "curPeriodMesVoucher", "2", "curPeriodAutoRate", "66.67%",
                "cur3PeriodVoucher", "6", "cur3PeriodMesVoucher", "3", "cur3PeriodAutoRate", "50.00%"), values);
        // Only the two rate entries have valueType 1; the counts have 0.
        assertEquals(List.of("0", "0", "1", "0", "0", "1"), result.getData().stream().map(m -> m.get("valueType")).toList());
        // machine-made vouchers created within the run's window, whatever their period
        assertEquals(3, result.getTotalCount());
        assertEquals("voucherNumber", result.getSkillNum());
    }
}
