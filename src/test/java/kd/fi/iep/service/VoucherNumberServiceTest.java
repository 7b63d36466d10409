package kd.fi.iep.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;

class VoucherNumberServiceTest {

    @Test
    void pullDataRefusesContextWithoutStartTime() {
        SkillRunContext context = new SkillRunContext();
        context.setSkillNum("voucherNumber");
        context.setEndTime(new Date());

        KDBizException e = assertThrows(KDBizException.class, () -> new VoucherNumberService().pullData(context));
        assertEquals("开始时间不能为空", e.getMessage());
    }
}
