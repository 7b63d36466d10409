package kd.fi.iep.info;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作参数模型：应用、业务单据、操作及其参数列表
 */
public class DynamicParamModel {

    private String appId;//应用

    private String business;//业务单据

    private String oper;//操作

    private List<ParamEntry> params = new ArrayList<>();

    /**
     * The key of one app, business and operation. It prefixes the runtime field keys of the
     * parameter form and its hashCode is gl_intelloper_filter.hash, e.g. ("1A", "gl_voucher",
     * "submit") gives "1A_gl_voucher_submit"; missing parts read as "".
     */
    public static String getUniqueKey(String appId, String business, String oper) {
        return (appId == null ? "" : appId) + "_" + (business == null ? "" : business) + "_" + (oper == null ? "" : oper);
    }

    public String getUniqueKey() {
        return getUniqueKey(appId, business, oper);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public List<ParamEntry> getParams() {
        return params;
    }

    public void setParams(List<ParamEntry> params) {
        this.params = params;
    }

    public void addParams(ParamEntry param) {
        params.add(param);
    }

}
