// Stand-in for the host platform's IntegerProp: an integer field with its allowed range and default.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class IntegerProp extends FieldProp {

    private String dataScope;
    private BigDecimal max;
    private BigDecimal min;
    private Object defaultValue;

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
