/*
 * Stand-in for the host platform (see README.md): the page side of the supply-chain manual write-off form
 * (entries entry_a and entry_b, operation wfmanual), as far as the AR manual verify plug-ins need it.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Toolbar item "search" fills the two entries with the open rows of the bills of the page's write-off type
 * (writeofftype, msmod_writeofftype: the first row of writeoffbillentry gives entry_a's bill entity
 * "billentity", its entry "entrykey" and open field "matchfield", the second entry_b's). The bills are those
 * that the conditions of the page's IWfManualExtService plug-ins (addBillFilter) select; a column "x_a" of
 * entry_a takes the row's or the bill's field "x" (billid_a the bill's id, entryid_a the row's; a write-off
 * column "x_cur_a" the open value "x", all of it offered), and the plug-ins set the other values
 * (dealFieldsValueByBiz) before the rows are made. The write-off of the selected rows (wfmanual) is the
 * engine's and is not done here.
 */
public class WfManualPagePlugin extends AbstractFormPlugin {

    private static final String[] ENTRIES = {"entry_a", "entry_b"};

    @Override
    public void registerListener(java.util.EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        if ("search".equals(e.getItemKey())) {
            DynamicObject type = (DynamicObject) getModel().getValue("writeofftype");
            type = BusinessDataServiceHelper.loadSingle(type.getPkValue(), "msmod_writeofftype");
            List<DynamicObject> billRows = type.getDynamicObjectCollection("writeoffbillentry");
            for (int i = 0; i < ENTRIES.length && i < billRows.size(); i++) {
                fill(ENTRIES[i], billRows.get(i));
            }
        }
    }

    private void fill(String entryKey, DynamicObject billRow) {
        String entity = billRow.getString("billentity");
        String match = billRow.getString("matchfield");
        List<IWfManualExtService> exts = new ArrayList<>();
        ((FormView) getView()).getPlugins().stream().filter(IWfManualExtService.class::isInstance)
                .forEach(p -> exts.add((IWfManualExtService) p));
        List<QFilter> filters = new ArrayList<>();
        exts.forEach(x -> x.addBillFilter(entryKey, entity, filters, Map.of("model", getModel())));
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]), "billno");

        String suffix = entryKey.substring(entryKey.length() - 2);
        List<String> columns = new ArrayList<>();
        for (IDataEntityProperty p : getModel().getEntryEntity(entryKey).getDynamicObjectType().getProperties()) {
            if (p.getName().endsWith(suffix)) {
                columns.add(p.getName());
            }
        }
        TableValueSetter setter = new TableValueSetter(columns.toArray(new String[0]));
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(billRow.getString("entrykey"))) {
                if (match != null && !match.isEmpty() && row.getBigDecimal(match).signum() == 0) {
                    continue;
                }
                Object[] values = new Object[columns.size()];
                for (int c = 0; c < values.length; c++) {
                    String name = columns.get(c);
                    String base = name.substring(0, name.length() - 2);
                    values[c] = value(bill, row, base.endsWith("_cur") ? base.substring(0, base.length() - 4) : base);
                }
                setter.addRow(values);
            }
        }
        exts.forEach(x -> x.dealFieldsValueByBiz(setter, entryKey, getView()));
        getModel().deleteEntryData(entryKey);
        if (setter.getCount() > 0) {
            getModel().batchCreateNewEntryRow(entryKey, setter);
        }
    }

    private static Object value(DynamicObject bill, DynamicObject row, String name) {
        if ("billid".equals(name)) {
            return bill.getPkValue();
        }
        if ("entryid".equals(name)) {
            return row.getPkValue();
        }
        DynamicObject source = row.getDynamicObjectType().getProperty(name) != null ? row
                : bill.getDynamicObjectType().getProperty(name) != null ? bill : null;
        if (source == null) {
            return null;
        }
        Object v = source.get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
