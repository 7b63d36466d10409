// Stand-in for the host platform's IDataEntityProperty: one property (field or entry) of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    String getAlias();

    boolean isDbIgnore();
}
