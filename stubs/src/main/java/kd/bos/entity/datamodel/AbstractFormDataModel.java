// Stand-in for the host platform's AbstractFormDataModel: a form's data model with batched entry row creation.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract void beginInit();

    public abstract void endInit();

    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
