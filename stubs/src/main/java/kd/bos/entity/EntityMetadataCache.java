// Stand-in for the host platform's EntityMetadataCache: entity types and their operations, from the metadata files.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.stub.data.Meta;
import kd.bos.stub.data.Orm;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** The entity's type, or null when it has no metadata. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Orm.type(entityNumber);
    }

    /** The entity's operations, each a map of its metadata (key, name, type, opbiz as a list, ...). */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        List<Map<String, Object>> out = new ArrayList<>();
        JSONObject m = Meta.json(entityNumber);
        JSONArray ops = m == null ? null : m.getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            Map<String, Object> op = new LinkedHashMap<>(ops.getJSONObject(i));
            Object biz = op.get("opbiz");
            if (biz instanceof String) {
                op.put("opbiz", ((String) biz).isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(((String) biz).split(","))));
            } else if (biz instanceof List) {
                op.put("opbiz", new ArrayList<>((List<?>) biz));
            }
            out.add(op);
        }
        return out;
    }

    /** The operation of that key, or null. */
    public static Map<String, Object> getDataEntityOperate(String entityNumber, String operateKey) {
        for (Map<String, Object> op : getDataEntityOperate(entityNumber)) {
            if (String.valueOf(op.get("key")).equals(operateKey)) {
                return op;
            }
        }
        return null;
    }

    /** The F7 filter a reference field sets on what may be picked (its metadata "filter"), or null. */
    public static FilterCondition getBaseDataFieldFilterMeta(String entityNumber, String fieldName) {
        MainEntityType t = getDataEntityType(entityNumber);
        IDataEntityProperty p = t == null ? null : t.findProperty(fieldName);
        JSONObject f = p instanceof DynamicProperty ? ((DynamicProperty) p).getMeta().getJSONObject("filter") : null;
        return f == null ? null : f.toJavaObject(FilterCondition.class);
    }
}
