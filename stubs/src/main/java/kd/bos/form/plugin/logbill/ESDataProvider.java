// Stand-in for the host platform's ESDataProvider: the list data provider of log lists (here: the same table reads).
package kd.bos.form.plugin.logbill;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;

public class ESDataProvider extends ListDataProvider {
    public ESDataProvider(IFormView formView) {
    }
}
