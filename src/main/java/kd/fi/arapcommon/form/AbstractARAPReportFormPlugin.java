/*
 * Base report plugin for the statistic and detail reports. It limits the "orgs" selector to the
 * ids a subclass returns from getOrgIds, and fills in default org and date-range values. It
 * rejects a query when the org or either date is missing, and trims the built columns. The same
 * getOrgIds list feeds both the F7 list filter and the default org choice. Column trimming reads
 * the "showmaincurrency" flag and a "contains" flag. That flag's field key depends on the report
 * entity name. Trimming drops matching top-level columns or children of column groups.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 应收应付统计、明细表的基类
 **/
public abstract class AbstractARAPReportFormPlugin extends AbstractReportFormPlugin {
    private final Log logger = LogFactory.getLog(AbstractARAPReportFormPlugin.class);

    /**
     * Allowed org ids for this report. The F7 filter uses them, and so does the default org
     * choice, where a null or empty result leaves the org field unset.
     */
    protected abstract List<Long> getOrgIds();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit orgCtrl = this.getControl("orgs");
        // The lambda calls getOrgIds each time the selector opens, so the allowed list is read at
        // open time rather than at registration.
        orgCtrl.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, this.getOrgIds()));
        });
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);

        //默认组织字段赋值：当前登录组织/首个组织
        if (EmptyUtils.isEmpty(getModel().getValue("orgs"))) {
            List<Long> orgIds = this.getOrgIds();
            if (null != orgIds && orgIds.size() > 0) {
                // The current login org is preferred; if it is not among the allowed ids, the
                // first allowed id is used instead. Example: allowed [101, 205] with login org 300
                // gives 101.
                long orgId = RequestContext.get().getOrgId();
                if (!orgIds.contains(orgId)) {
                    orgId = orgIds.get(0);
                }
                // Stored as a one-element array because the field holds several orgs.
                getModel().setValue("orgs", new Object[]{orgId});
            }
        }
        // Only startdate is tested, but both dates are set together: from
        // DateUtils.getMinMonthDate of today up to the current moment.
        if (EmptyUtils.isEmpty(getModel().getValue("startdate"))) {
            Date newDate = new Date();
            getModel().setValue("startdate", DateUtils.getMinMonthDate(newDate));
            getModel().setValue("stopdate", newDate);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returning false stops the query. The checks run in the order orgs, startdate, stopdate.
        // The first missing value shows a 3-second tip and ends the check. A null filter is
        // rejected with no message.
        FilterInfo filterInfo = queryParam.getFilter();
        logger.info("AbstractARAPReportFormPlugin : go in filterInfo");
        if (filterInfo != null) {
            DynamicObjectCollection org = (DynamicObjectCollection) filterInfo.getValue("orgs");
            if (org == null || org.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u7ed3\u7b97\u7ec4\u7ec7\u201d\u3002", "AbstractARAPReportFormPlugin_0", "fi-arapcommon", new Object[0]), 3000);
                return false;
            }

            Date startDate = filterInfo.getDate("startdate");
            logger.info("AbstractARAPReportFormPlugin : get startDate , " + startDate);
            if (startDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u65e5\u671f\u8303\u56f4\u201d\u7684\u5f00\u59cb\u65e5\u671f\u3002", "AbstractARAPReportFormPlugin_1", "fi-arapcommon", new Object[0]), 3000);
                logger.info("AbstractARAPReportFormPlugin : startDate not int warning");
                return false;
            }

            Date stopDate = filterInfo.getDate("stopdate");
            logger.info("AbstractARAPReportFormPlugin : get stopDate , " + stopDate);
            if (stopDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u65e5\u671f\u8303\u56f4\u201d\u7684\u7ed3\u675f\u65e5\u671f\u3002", "AbstractARAPReportFormPlugin_2", "fi-arapcommon", new Object[0]), 3000);
                logger.info("AbstractARAPReportFormPlugin : stopDate not int warning");
                return false;
            }
            // The base class is consulted only after all three required values are present.
            return super.verifyQuery(queryParam);
        }
        return false;
    }

    /**
     * @desc 列表头处理
     * @params [event]
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);

        // The event's column list is edited in place, so every removal here changes what the
        // report shows.
        List<AbstractReportColumn> cols = event.getColumns();
        Boolean showMainCurrency = (Boolean) getModel().getValue("showmaincurrency");
        // With main-currency display off, every top-level column whose caption equals the
        // localized text AbstractARAPReportFormPlugin_3 is removed. Matching is on caption text in
        // the current language, not on field key.
        if (!showMainCurrency) {
            // Walking from the end keeps the indexes not yet visited valid after cols.remove(i).
            for (int i = cols.size() - 1; i >= 0; i--) {
                AbstractReportColumn col = cols.get(i);
                if (ResManager.loadKDString("\u672c\u4f4d\u5e01", "AbstractARAPReportFormPlugin_3", "fi-arapcommon", new Object[0]).equals(col.getCaption().toString())) {
                    cols.remove(i);
                }
            }
        }

        // The flag's field key differs by report entity; see getContainsPreFieldKey.
        Boolean isContainsPre = (Boolean) getModel().getValue(this.getContainsPreFieldKey());
        if (!isContainsPre) {
            List<String> hideColKeys = this.getHideColKeys();

            for (int i = cols.size() - 1; i >= 0; i--) {
                AbstractReportColumn col = cols.get(i);
                // Only children of column groups are filtered. A top-level plain column whose key
                // is in the hide list stays.
                if (col instanceof ReportColumnGroup) {
                    List<AbstractReportColumn> children = ((ReportColumnGroup) col).getChildren();

                    // Children are removed by field key, again from the end so later indexes stay
                    // valid.
                    for (int j = children.size() - 1; j >= 0; j--) {
                        ReportColumn child = (ReportColumn) children.get(j);
                        if (hideColKeys.contains(child.getFieldKey())) {
                            children.remove(j);
                        }
                    }
                }
            }
        }
    }

    /**
     * @desc 是否包含预收/预付操作特有
     * @params []
     * @return java.lang.String
     */
    private String getContainsPreFieldKey() {
        // Key used for any entity not named below. Example: ar_detailrpt_new yields
        // containsreceived, arap_asstact_detail yields containspre, and any other name yields
        // containsprepaid.
        String fieldKey = "containsprepaid";

        String name = getModel().getDataEntityType().getName();
        if (!"ar_sumrpt_new".equals(name) && !"ar_detailrpt_new".equals(name)){
            if ("arap_asstact_summarize".equals(name) || "arap_asstact_detail".equals(name)){
                fieldKey = "containspre";
            }
        }else {
            fieldKey = "containsreceived";
        }
        return fieldKey;
    }

    /**
     * @desc 参数未勾选“包含预收/预付”单独控制列是否显示
     * @params []
     * @return java.util.List<java.lang.String>
     */
    private List<String> getHideColKeys() {
        // One list serves every report: it mixes keys from several report kinds, each with a
        // local-prefixed counterpart. A key that a given report lacks simply matches nothing.
        // Lookup uses contains, so repeated entries add nothing.
        List<String> hideColKeys = new ArrayList<>(20);
        hideColKeys.add("prepaidamt");
        hideColKeys.add("localprepaidamt");
        hideColKeys.add("paysettleamt");
        hideColKeys.add("localpaysettleamt");

        hideColKeys.add("recamt");
        hideColKeys.add("localrecamt");
        hideColKeys.add("recsettleamt");
        hideColKeys.add("localrecsettleamt");

        //包含预收/预付列
        hideColKeys.add("prepaidamt");
        hideColKeys.add("localprepaidamt");

        hideColKeys.add("paysettleamt");
        hideColKeys.add("recsettleamt");

        hideColKeys.add("localpaysettleamt");
        hideColKeys.add("localrecsettleamt");

        //应收汇总
        hideColKeys.add("receivedamt");          //收款金额
        hideColKeys.add("offset");               //核销金额
        hideColKeys.add("recoffset");            //应收核销金额

        hideColKeys.add("localreceivedamt");     //本位币收款金额
        hideColKeys.add("localoffset");          //本位币核销金额
        hideColKeys.add("localrecoffset");       //本位币应收核销金额
        return hideColKeys;
    }
}
