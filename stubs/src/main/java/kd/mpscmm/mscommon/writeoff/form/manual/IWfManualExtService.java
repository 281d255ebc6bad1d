/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * What a manual write-off form plug-in adds to the write-off form of the supply chain: filters on
 * the bills offered and field values of the rows it fills. Both have defaults that add nothing.
 */
public interface IWfManualExtService {

    /** Adds conditions on the bills of an entry (entityNumber) offered for write-off. */
    default void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
    }

    /** Sets field values of the rows the form fills into an entry. */
    default void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey, IFormView view) {
    }
}
