// Stand-in for the host platform's IBillModel: the data model of a bill, whose primary key can be set.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    void setPKValue(Object pk);
}
