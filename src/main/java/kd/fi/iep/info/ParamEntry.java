package kd.fi.iep.info;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.ToStringSerializer;

/**
 * 操作参数（gl_intellexecparam 的参数分录）
 */
public class ParamEntry {

    private String id;

    private String number;//参数

    private String name;//参数名称

    private boolean require;//必填

    private String paramval;//参数值

    private String paramdesc;//参数说明

    private String paramtype;//参数类型：int、text、boolean、combo

    /**
     * The combo items as JSON text, value to caption, e.g. {"A":"甲","B":"乙"}.
     */
    private String comboVal;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRequire() {
        return require;
    }

    public void setRequire(boolean require) {
        this.require = require;
    }

    public String getParamval() {
        return paramval;
    }

    public void setParamval(String paramval) {
        this.paramval = paramval;
    }

    public String getParamdesc() {
        return paramdesc;
    }

    public void setParamdesc(String paramdesc) {
        this.paramdesc = paramdesc;
    }

    public String getParamtype() {
        return paramtype;
    }

    public void setParamtype(String paramtype) {
        this.paramtype = paramtype;
    }

    /**
     * Parsed with its key order kept, so the combo items follow the order they were written in.
     * Blank text gives an empty object. In JSON it is written as its text, so the order also
     * survives a round trip through setComboVal.
     */
    @JSONField(serializeUsing = ToStringSerializer.class)
    public JSONObject getComboVal() {
        if (comboVal == null || comboVal.trim().isEmpty()) {
            return new JSONObject(true);
        }
        return JSONObject.parseObject(comboVal, Feature.OrderedField);
    }

    public void setComboVal(String comboVal) {
        this.comboVal = comboVal;
    }

}
