// Stand-in for the host platform's IDataEntityType: the type of a data entity (main entity or entry).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
