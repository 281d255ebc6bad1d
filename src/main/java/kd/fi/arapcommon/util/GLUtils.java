/*
 * Looks up general ledger account book data: the enabled account book of an org whose book type
 * has account type "1", and the id of the account book type with that account type.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GLUtils {
    public static final String ENTITY_GL_ACCOUNTBOOK = "gl_accountbook";

    /** 账簿类型（主账簿） */
    public static final String BD_BOOKSTYPE = "1";

    /**
     * 获取主账簿
     */
    public static DynamicObject getAccountBook4Master(long orgPk) {
        // All three conditions must hold: same org, book type account type "1", and enabled.
        QFilter qFilter = new QFilter("org", "=", orgPk);
        qFilter.and(new QFilter("bookstype.accounttype", "=", BD_BOOKSTYPE));
        qFilter.and(new QFilter("enable", "=", Boolean.TRUE));

        String selector = "accounttable, periodtype, startperiod, curperiod, isendinit";

        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY_GL_ACCOUNTBOOK, selector, new QFilter[]{ qFilter });
    }

    /**
     * 获取主账簿类型
     */
    public static Long getMainAccountBookId() {
        QFilter filter = new QFilter("accounttype", "=", "1");
        DynamicObject accountBookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id", new QFilter[]{filter});
        if(accountBookType == null) {
            // Falls back to this fixed id when no account book type has account type "1".
            return 237528347981256704L;
        }
        return accountBookType.getLong("id");
    }
}
