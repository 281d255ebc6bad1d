package kd.fi.arapcommon.impt;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;

/**
 * 单据引入接口：引入数据的各阶段处理
 */
public interface IBillImport {

    /**
     * 初始化引入数据
     *
     * @param e 引入的源数据
     */
    void initImportData(InitImportDataEventArgs e);

    /**
     * 引入数据前
     *
     * @param e 事件参数
     */
    void beforeImportData(BeforeImportDataEventArgs e);

    /**
     * 引入数据后
     *
     * @param e 事件参数
     */
    void afterImportData(ImportDataEventArgs e);
}
