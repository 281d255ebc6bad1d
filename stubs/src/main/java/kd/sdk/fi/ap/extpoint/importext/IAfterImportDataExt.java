/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.importext;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;

/**
 * Extension points FI_AP_AFTER_IMPORT_EXTEND / FI_AR_AFTER_IMPORT_EXTEND: after a bill was imported into a model.
 */
public interface IAfterImportDataExt {

    void afterImportData(ImportDataEventArgs e, IDataModel model);
}
