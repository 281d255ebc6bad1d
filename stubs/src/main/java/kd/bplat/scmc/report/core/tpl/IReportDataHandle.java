/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.JoinBlockConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * The data handle of a framework report (the report conf's "handle"): the query calls these in
 * this order: setupCtx, modifyBlocks, modifyJoinBlocks, handleBigtableCols,
 * handleBlockDataSelectCols (per block), transFormAfterUnion, beforeGroupData,
 * transFormAfterGroup, beforeAddSumRow, transFormAfterAddSumRow, transformResult; getColumns calls
 * buildShowColumn.
 */
public interface IReportDataHandle {

    default void setupCtx(ReportDataCtx ctx) {
    }

    default void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
    }

    default void modifyJoinBlocks(List<JoinBlockConf> joinBlockConfs, ReportDataCtx ctx) {
    }

    /** Adds the wide-table columns that must be read besides the shown ones. */
    default void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
    }

    /** Adjusts how a block fills the report columns before it is read. */
    default void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
    }

    default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    default void beforeGroupData(ReportDataCtx ctx) {
    }

    default void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    default void beforeAddSumRow(ReportDataCtx ctx) {
    }

    default void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    default void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
    }

    /** The columns to show, from those the report lists. */
    default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> columns, ReportDataCtx ctx) {
        return columns;
    }
}
