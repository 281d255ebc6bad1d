/*
 * Serializable placeholder for invoice detail lines; it has no properties to fill.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.io.Serializable;

/**
 * 发票云返回的发票明细行（InvoiceVO.items）。本工程不读取明细行的内容，故不声明明细字段，
 * 解析时发票云返回的明细属性被忽略。
 */
public class InvoiceItemVO implements Serializable {

    private static final long serialVersionUID = 1L;
}
