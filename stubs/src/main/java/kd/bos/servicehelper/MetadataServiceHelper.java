// Stand-in for the host platform's MetadataServiceHelper: entity types from the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.data.Orm;

public class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    /** The entity's type, or null when it has no metadata. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Orm.type(entityNumber);
    }
}
