// Stand-in for the host platform's DcJsonSerializer: turns metadata beans (e.g. a FilterCondition) into maps and back.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.stub.data.ClassEntityType;

public class DcJsonSerializer {

    private List<IDataEntityType> types;

    public DcJsonSerializer(DomainModelBinder binder) {
    }

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object obj, Object option) {
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(obj), Map.class);
    }

    /** Reads the map as the first type the serializer was made with. */
    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        if (types == null || types.isEmpty() || !(types.get(0) instanceof ClassEntityType)) {
            throw new IllegalStateException("DcJsonSerializer: no bean type to read into");
        }
        return JSON.toJavaObject(new JSONObject(map), ((ClassEntityType) types.get(0)).getJavaClass());
    }
}
