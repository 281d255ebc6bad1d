/*
 * Limits bill operations and hides form and list buttons when a bill is opened under the app id
 * dhc; under any other app id every operation is allowed and no button is hidden. Each entity name
 * maps to three fixed lists: operations allowed in hasOperationPermission, buttons hidden on the
 * bill form, and buttons hidden on the bill list. For ap_payapply the two button lists depend on
 * the ignoreapplypaycheck setting, which is read from StdConfig on each call. Entity names with no
 * mapping fall back to the six default operations and to no hidden buttons.
 */
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.enums.BillOperationEnum;

public class OperationUtils {

    /**
     * The six operations allowed under dhc for any entity name that has no list of its own in
     * listBillEnableOperation.
     */
    private static final List<BillOperationEnum> defaultLimitedOperationList = new ArrayList(16);

    static {
        defaultLimitedOperationList.add(BillOperationEnum.NEW);
        defaultLimitedOperationList.add(BillOperationEnum.COPY);
        defaultLimitedOperationList.add(BillOperationEnum.SAVE);
        defaultLimitedOperationList.add(BillOperationEnum.SUBMIT);
        defaultLimitedOperationList.add(BillOperationEnum.DELETE);
        defaultLimitedOperationList.add(BillOperationEnum.UN_SUBMIT);
    }

    /**
     * Only app id dhc, ignoring case, is restricted. For example, under dhc ap_invoice allows
     * AUDIT, ar_busbill does not, and ar_transferofcredit denies even NEW, while any other app id
     * returns true for every operation.
     */
    public static boolean hasOperationPermission(String appId,String entityName, BillOperationEnum operationEnum) {
        boolean hasOperationPermission = true;
        if ("dhc".equalsIgnoreCase(appId)) {
            hasOperationPermission = listBillEnableOperation(entityName).contains(operationEnum);
        }
        return hasOperationPermission;
    }

    /**
     * Returns the form toolbar keys to hide for a bill entity. The switch matches entity names
     * exactly and with case, and a null, empty or unknown name gives the empty list.
     */
    private static List<String> listBillUnVisibleButton(String entityName) {
        List<String> listButton = Collections.EMPTY_LIST;
        if (!ObjectUtils.isEmpty(entityName)) {
            switch(entityName) {
                case "ar_finarbill":
                    listButton = Arrays.asList("bar_save4writeoff", "bar_audit", "tblwriteoff", "liquidate", "transfer", "tblloss", "calculatetaxcbtn", "tracevoucher", "viewsettle", "tracetxlog", "viewver_arrev", "viewvr_oriwf", "viewvr_saloutwf", "bar_generatevoucher", "bar_adjust", "handsettle");
                    break;
                case "ar_busbill":
                    listButton = Arrays.asList("tracevoucher", "bar_save4woff", "bar_audit", "bar_woff", "calculatetaxcbtn", "bar_generatevoucher");
                    break;
                case "ar_invoice":
                    listButton = Arrays.asList("bar_applyissue", "tblinvmanage", "bar_confirminvoiced", "bar_audit", "bar_pushar");
                    break;
                case "ap_finapbill":
                    listButton = Arrays.asList("calculatetaxcbtn", "tracetxlog", "bar_save4writeoff", "bar_audit", "bar_adjust", "tblwriteoff", "liquidate", "transferpay", "transferall", "handsettle", "bar_generatevoucher", "tracevoucher", "viewver", "viewsettle");
                    break;
                case "ap_busbill":
                    listButton = Arrays.asList("calculatetaxcbtn", "bar_save4woff", "bar_audit", "bar_woff", "revaluation", "bar_generatevoucher", "tracevoucher");
                    break;
                case "ap_invoice":
                    listButton = Collections.singletonList("bar_match");
                    break;
                // ap_payapply is the last case, so leaving it falls out of the switch. Its audit
                // button is hidden unless the setting equals "true" ignoring case; a missing
                // setting also hides it.
                case "ap_payapply":
                    String ignoreApplyPayCheck = StdConfig.get("ignoreapplypaycheck");
                    if (!"true".equalsIgnoreCase(ignoreApplyPayCheck)) {
                        listButton = Collections.singletonList("bar_audit");
                    }
            }
        }

        return listButton;
    }

    /**
     * The app id comes from the form's show parameter. Under dhc the entity's form buttons are
     * hidden; under any other app nothing changes.
     */
    public static void setButtonUnvisibleByAppId(String entityName, IFormView formView) {
        String appId = formView.getFormShowParameter().getAppId();
        if ("dhc".equalsIgnoreCase(appId)) {
            List<String> billUnVisibleButtonList = listBillUnVisibleButton(entityName);
            // An entity with no mapping gives an empty list, so setVisible receives an empty key
            // array.
            formView.setVisible(false, billUnVisibleButtonList.toArray(new String[0]));
        }
    }

    /**
     * The list toolbar keys to hide for each entity, matched like listBillUnVisibleButton but with
     * list button keys such as tblcheck in place of form keys.
     */
    private static List<String> listBillListUnVisibleButton(String entityName) {
        List<String> listButton = Collections.EMPTY_LIST;
        if (!ObjectUtils.isEmpty(entityName)) {
            switch(entityName) {
                case "ar_finarbill":
                    listButton = Arrays.asList("tblcheck", "tbladjust", "batchcalculatetaxcbtn", "tblgeneratevoucher", "tblwriteoff", "liquidate", "transfer", "tblloss", "handsettle", "tracevoucher", "viewsettle", "tracetxlog", "viewver_arrev", "viewvr_oriwf", "viewvr_saloutwf");
                    break;
                case "ar_busbill":
                    listButton = Arrays.asList("tbl_woff", "tblcheck", "matchverify", "batchcalculatetaxcbtn", "tblgeneratevoucher", "tracevoucher");
                    break;
                case "ar_invoice":
                    listButton = Arrays.asList("tblcheck", "tblpushap", "tbl_issue", "tblinvmanage", "tblconfirminvoiced", "tblrecreate");
                    break;
                case "ap_finapbill":
                    listButton = Arrays.asList("tblcheck", "tbladjust", "batchcalculatetaxcbtn", "tblgeneratevoucher", "tblwriteoff", "liquidate", "transferpay", "transferall", "handsettle", "tblgotopurinvoice", "tracevoucher", "viewver", "viewsettle", "bar_searchlog", "tracetxlog");
                    break;
                case "ap_busbill":
                    listButton = Arrays.asList("tbl_woff", "tblcheck", "matchverify", "batchcalculatetaxcbtn", "tblgeneratevoucher", "revaluation", "tracevoucher");
                    break;
                case "ap_invoice":
                    listButton = Arrays.asList("tracetxlog", "tblmatch");
                    break;
                case "ap_payapply":
                    // As on the form, the list check button of ap_payapply is hidden unless
                    // ignoreapplypaycheck equals "true" ignoring case.
                    String ignoreApplyPayCheck = StdConfig.get("ignoreapplypaycheck");
                    if (!"true".equalsIgnoreCase(ignoreApplyPayCheck)) {
                        listButton = Collections.singletonList("tblcheck");
                    }
            }
        }

        return listButton;
    }

    /**
     * Same app id rule as setButtonUnvisibleByAppId, applied to the bill list view.
     */
    public static void setListButtonUnvisibleByAppId(String entityName, IFormView formView) {
        String appId = formView.getFormShowParameter().getAppId();
        if ("dhc".equalsIgnoreCase(appId)) {
            List<String> billListUnVisibleButtonList = listBillListUnVisibleButton(entityName);
            formView.setVisible(false, billListUnVisibleButtonList.toArray(new String[0]));
        }
    }

    /**
     * Unlike the button switches, names here match ignoring case. The checks are separate ifs, but
     * each tests a different name, so at most one replaces the default list.
     */
    private static List<BillOperationEnum> listBillEnableOperation(String entityName) {
        List<BillOperationEnum> billLimitOperation = defaultLimitedOperationList;
        if ("ap_invoice".equalsIgnoreCase(entityName)) {
            // ap_invoice and ar_invoice are the only entities whose lists include AUDIT and
            // UN_AUDIT, so audit is denied under dhc for all other entity names.
            billLimitOperation = Arrays.asList(BillOperationEnum.NEW, BillOperationEnum.COPY, BillOperationEnum.SAVE, BillOperationEnum.DELETE, BillOperationEnum.SUBMIT, BillOperationEnum.UN_SUBMIT, BillOperationEnum.AUDIT, BillOperationEnum.UN_AUDIT, BillOperationEnum.ASSIGN, BillOperationEnum.CANCEL_ASSIGN);
        }

        if ("ap_finapbill".equalsIgnoreCase(entityName)) {
            billLimitOperation = Arrays.asList(BillOperationEnum.NEW, BillOperationEnum.COPY, BillOperationEnum.SAVE, BillOperationEnum.DELETE, BillOperationEnum.SUBMIT, BillOperationEnum.UN_SUBMIT, BillOperationEnum.ASSIGN, BillOperationEnum.CANCEL_ASSIGN, BillOperationEnum.INVDIFFADJUST);
        }

        if ("ar_finarbill".equalsIgnoreCase(entityName)) {
            billLimitOperation = Arrays.asList(BillOperationEnum.NEW, BillOperationEnum.COPY, BillOperationEnum.SAVE, BillOperationEnum.DELETE, BillOperationEnum.SUBMIT, BillOperationEnum.UN_SUBMIT, BillOperationEnum.COORDINATEAPADJUST);
        }

        if ("ap_busbill".equalsIgnoreCase(entityName)) {
            billLimitOperation = Arrays.asList(BillOperationEnum.NEW, BillOperationEnum.COPY, BillOperationEnum.SAVE, BillOperationEnum.DELETE, BillOperationEnum.SUBMIT, BillOperationEnum.UN_SUBMIT, BillOperationEnum.WOFF, BillOperationEnum.BATCHWOFF, BillOperationEnum.WOFFBILL);
        }

        if ("ar_busbill".equalsIgnoreCase(entityName)) {
            billLimitOperation = Arrays.asList(BillOperationEnum.NEW, BillOperationEnum.COPY, BillOperationEnum.SAVE, BillOperationEnum.DELETE, BillOperationEnum.SUBMIT, BillOperationEnum.UN_SUBMIT, BillOperationEnum.WOFF, BillOperationEnum.BATCHWOFF);
        }

        if ("ap_payapply".equalsIgnoreCase(entityName)) {
            billLimitOperation = Arrays.asList(BillOperationEnum.NEW, BillOperationEnum.COPY, BillOperationEnum.SAVE, BillOperationEnum.DELETE, BillOperationEnum.SUBMIT, BillOperationEnum.UN_SUBMIT, BillOperationEnum.ASSIGN, BillOperationEnum.CANCEL_ASSIGN);
        }

        if ("ar_invoice".equalsIgnoreCase(entityName)) {
            // ar_invoice has the longest list and adds issue, abandon and cloud sync operations to
            // the base create, edit and submit operations.
            billLimitOperation = Arrays.asList(BillOperationEnum.NEW, BillOperationEnum.COPY, BillOperationEnum.SAVE, BillOperationEnum.DELETE, BillOperationEnum.SUBMIT, BillOperationEnum.UN_SUBMIT, BillOperationEnum.AUDIT, BillOperationEnum.UN_AUDIT, BillOperationEnum.ISSUE, BillOperationEnum.ISSUE_PRINT, BillOperationEnum.CANCEL_INVOICED, BillOperationEnum.SUBMITCLOUD, BillOperationEnum.SYNCDATA, BillOperationEnum.APPLY_ABANDON, BillOperationEnum.CONFIRM_ABANDON, BillOperationEnum.CANCEL_ABANDON);
        }

        if ("ar_transferofcredit".equalsIgnoreCase(entityName)) {
            // This entity allows only TRANSFER, so NEW, SAVE and the other default operations are
            // denied for it under dhc.
            billLimitOperation = Collections.singletonList(BillOperationEnum.TRANSFER);
        }

        return billLimitOperation;
    }
}
