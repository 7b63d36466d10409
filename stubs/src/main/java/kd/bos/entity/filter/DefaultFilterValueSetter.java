// Stand-in for the host platform's DefaultFilterValueSetter: gives FilterBuilder the values of a filter row.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class DefaultFilterValueSetter {

    public List<Object> getFieldValue(SimpleFilterRow row) {
        List<Object> out = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            out.add(v.getValue());
        }
        return out;
    }
}
