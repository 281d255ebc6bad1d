/*
 * Stand-in for the cash application (see README.md): its execution control on payment and receipt bills (the
 * business rule ArApExecControl that ExecControlOp registers on their control points), which hands the bills
 * to the project's IOthersExecCtrlService plug-ins.
 */
package kd.fi.cas.business;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;

/** Runs one execution-control plug-in on stored payment or receipt bills. */
public class ArApExecControl {

    private ArApExecControl() {
    }

    /**
     * Loads the bills with the fields the plug-in names ({@code preparePropertys}) and returns what its
     * {@code validate} refuses: bill (or row) id to message.
     */
    public static Map<Long, String> validate(String plugin, String entity, List<Long> billIds)
            throws ReflectiveOperationException {
        IOthersExecCtrlService service = (IOthersExecCtrlService) Class.forName(plugin).getDeclaredConstructor()
                .newInstance();
        String selector = String.join(",", service.preparePropertys());
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, selector,
                new QFilter[] {new QFilter("id", "in", billIds)}, "id");
        return service.validate(bills);
    }
}
