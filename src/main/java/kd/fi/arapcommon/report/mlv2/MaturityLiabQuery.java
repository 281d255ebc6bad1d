package kd.fi.arapcommon.report.mlv2;

import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

/**
 * <p>应付账龄分析表（新）报表取数类
 *
 */
public class MaturityLiabQuery extends AbstractReportQuery {
}
