/*
 * Keeps every field but hides link entries, and gives basedata fields no sub-field children since
 * both column hooks return empty sets.
 */
package kd.fi.iep.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.BasedataProp;

public class SimpleStrategy extends DefaultSelectStrategy {

    @Override
    public boolean filterEntryPro(EntryType pro) {
        // Exact class comparison, so subclasses of LinkEntryType are still shown.
        if (pro.getClass().equals(LinkEntryType.class)) {
            return false;
        }
        return true;
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo) {
        return new HashSet<>();
    }
    /**
     * 获取基础资料需要字段，可根据此方法针对不同的基础资料做需要的字段进行返回
     */
    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        return new HashSet<>();
    }

}
