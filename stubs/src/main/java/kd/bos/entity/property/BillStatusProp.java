/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

/**
 * The status field of a bill: A saved, B submitted, C audited (default A).
 */
public class BillStatusProp extends ComboProp {

    public BillStatusProp(String name) {
        super(name);
        setDefaultValue("A");
        List<ValueMapItem> items = new ArrayList<>();
        items.add(new ValueMapItem("A", new LocaleString("暂存")));
        items.add(new ValueMapItem("B", new LocaleString("已提交")));
        items.add(new ValueMapItem("C", new LocaleString("已审核")));
        setComboItems(items);
    }
}
