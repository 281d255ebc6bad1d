/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.BotpMeta;
import kd.bos.standin.DataSets;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.JoinBlockConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/**
 * Runs a framework report: reads each source block into the wide table (report columns from source
 * fields or constants, the fixed filters and the block's filter applied), runs the block's
 * transforms, joins the blocks (union) and the join blocks, groups by the key columns summing the
 * quantity columns, and calls the report's data handle at each step (see IReportDataHandle).
 * The configuration comes from the report's metadata file, key "reportconf".
 */
public class ReportDataHandle {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private final ReportDataCtx ctx;
    private final IReportDataHandle handle;
    private boolean setUp;

    public ReportDataHandle(String reportEntity, ReportQueryParam queryParam) {
        ReportConf conf = loadReportConf(reportEntity);
        this.ctx = new ReportDataCtx(reportEntity, conf, queryParam);
        this.handle = conf.getHandleClass() == null ? new IReportDataHandle() { }
                : (IReportDataHandle) BotpMeta.newPlugin(conf.getHandleClass());
    }

    public ReportDataCtx getCtx() {
        return ctx;
    }

    /**
     * The configuration of a report, read anew from its metadata file:
     * "reportconf": {"handle": class, "timeout": minutes,
     * "cols": [{"col": key, "caltype": "A" | "B" | ...}],
     * "blocks": [{"entity": source entity, "cols": {report column: source field or constant},
     * "filter": QFilter expression, "allownotmatch": bool}],
     * "joins": [{"entity": join entity, "on": {report column: join field},
     * "cols": {report column: join field}, "filter": QFilter expression, "allownotmatch": bool}]}.
     */
    public static ReportConf loadReportConf(String reportEntity) {
        ReportConf conf = new ReportConf();
        conf.setReportEntity(reportEntity);
        JSONObject meta = BotpMeta.get(reportEntity);
        JSONObject json = meta == null ? null : meta.getJSONObject("reportconf");
        if (json == null) {
            return conf;
        }
        conf.setHandleClass(json.getString("handle"));
        if (json.getInteger("timeout") != null) {
            conf.setTimeOut(json.getInteger("timeout"));
        }
        JSONArray cols = json.getJSONArray("cols");
        for (int i = 0; cols != null && i < cols.size(); i++) {
            JSONObject c = cols.getJSONObject(i);
            conf.getBigTableColConf().add(new BigTableColConf(c.getString("col"), c.getString("caltype")));
        }
        JSONArray blocks = json.getJSONArray("blocks");
        for (int i = 0; blocks != null && i < blocks.size(); i++) {
            JSONObject b = blocks.getJSONObject(i);
            SrcBlockConf block = new SrcBlockConf(b.getString("entity"));
            putAll(block.getRepoColFullSrcColMap(), b.getJSONObject("cols"));
            if (b.getString("filter") != null) {
                block.setDataFs(QFilter.of(b.getString("filter")));
            }
            block.setAllowNotMatch(!Boolean.FALSE.equals(b.getBoolean("allownotmatch")));
            conf.getSrcBlockConf().add(block);
        }
        JSONArray joins = json.getJSONArray("joins");
        for (int i = 0; joins != null && i < joins.size(); i++) {
            JSONObject j = joins.getJSONObject(i);
            JoinBlockConf join = new JoinBlockConf();
            join.setJoinEntity(j.getString("entity"));
            putAll(join.getOnCols(), j.getJSONObject("on"));
            putAll(join.getRepoColFullSrcColMap(), j.getJSONObject("cols"));
            if (j.getString("filter") != null) {
                join.setDataFs(QFilter.of(j.getString("filter")));
            }
            join.setAllowNotMatch(Boolean.TRUE.equals(j.getBoolean("allownotmatch")));
            conf.getJoinBlockConf().add(join);
        }
        return conf;
    }

    private static void putAll(Map<String, String> map, JSONObject json) {
        if (json != null) {
            for (String k : json.keySet()) {
                map.put(k, json.getString(k));
            }
        }
    }

    /** Runs the report and returns its rows. */
    public DataSet query() {
        ReportConf conf = ctx.getReportConf();
        setUp();
        List<SrcBlockConf> blocks = conf.getSrcBlockConf();
        handle.modifyBlocks(blocks, ctx);
        handle.modifyJoinBlocks(conf.getJoinBlockConf(), ctx);

        Set<String> cols = new LinkedHashSet<>(ctx.getShowKeyCols());
        cols.addAll(ctx.getShowQtyCols());
        cols.addAll(ctx.getSumQtyCols4Count());
        if (ctx.isShowBlockEntity()) {
            cols.add("entitykey");
        }
        handle.handleBigtableCols(cols, ctx);
        Set<String> joinCols = new LinkedHashSet<>();
        for (JoinBlockConf join : conf.getJoinBlockConf()) {
            joinCols.addAll(join.getRepoColFullSrcColMap().keySet());
        }
        cols.removeAll(joinCols);

        DataSetX all = null;
        for (SrcBlockConf block : blocks) {
            handle.handleBlockDataSelectCols(cols, block, ctx);
            DataSetX x = readBlock(block, cols);
            for (IDataXTransform t : block.getDataTransform()) {
                x = t.doTransform(x);
            }
            x = x.select(cols.toArray(new String[0]));
            all = all == null ? x : all.union(x);
        }
        if (all == null) {
            return DataSets.of(cols.toArray(new String[0]), new ArrayList<>());
        }
        for (JoinBlockConf join : conf.getJoinBlockConf()) {
            all = join(all, join);
        }
        all = transform(all, afterUnion());

        Set<String> present = new LinkedHashSet<>(Arrays.asList(all.getRowMeta().getFieldNames()));
        ctx.getGroupPlan().getKeyCols().addAll(ctx.getShowKeyCols());
        if (ctx.isShowBlockEntity()) {
            ctx.getGroupPlan().getKeyCols().add("entitykey");
        }
        Set<String> sums = ctx.getGroupPlan().getSumCols();
        sums.addAll(ctx.getShowQtyCols());
        sums.addAll(ctx.getSumQtyCols4Count());
        for (BigTableColConf c : conf.getBigTableColConf()) {
            if ("B".equals(c.getCalType())) {
                sums.add(c.getCol());
            }
        }
        handle.beforeGroupData(ctx);
        List<String> keys = new ArrayList<>();
        for (String k : ctx.getGroupPlan().getKeyCols()) {
            if (present.contains(k)) {
                keys.add(k);
            }
        }
        GroupbyDataSetX grouped = all.groupBy(keys.toArray(new String[0]));
        for (String s : sums) {
            if (present.contains(s) && !keys.contains(s)) {
                grouped = grouped.sum(s);
            }
        }
        all = grouped;
        List<IDataXTransform> afterGroup = new ArrayList<>();
        handle.transFormAfterGroup(afterGroup, ctx);
        all = transform(all, afterGroup);
        handle.beforeAddSumRow(ctx);
        List<IDataXTransform> afterSum = new ArrayList<>();
        handle.transFormAfterAddSumRow(afterSum, ctx);
        all = transform(all, afterSum);

        DataSetOutput out = new DataSetOutput(all.getRowMeta());
        String id = out.getId();
        all.output(out);
        ctx.getCurrentJob().commit(conf.getTimeOut(), TimeUnit.MINUTES);
        DataSet result = ctx.getCurrentJob().readDataSet(id);
        List<IDataTransform> resultTransforms = new ArrayList<>();
        handle.transformResult(resultTransforms, ctx);
        for (IDataTransform t : resultTransforms) {
            result = t.doTransform(result);
        }
        return result;
    }

    /** Lets the data handle set up the context (once). */
    private void setUp() {
        if (!setUp) {
            setUp = true;
            handle.setupCtx(ctx);
        }
    }

    /** The columns to show, by the data handle. */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> columns) {
        setUp();
        return handle.buildShowColumn(columns, ctx);
    }

    private List<IDataXTransform> afterUnion() {
        List<IDataXTransform> list = new ArrayList<>();
        handle.transFormAfterUnion(list, ctx);
        return list;
    }

    private static DataSetX transform(DataSetX x, List<IDataXTransform> transforms) {
        for (IDataXTransform t : transforms) {
            x = t.doTransform(x);
        }
        return x;
    }

    /** The source field or constant that fills a report column in a block, or null. */
    private static String sourceOf(String entity, Map<String, String> map, String col) {
        String src = map.get(col);
        if (src == null && "entitykey".equals(col)) {
            return "'" + entity + "'";
        }
        if (src == null && BotpMeta.get(entity) != null && BotpMeta.hasField(entity, col)) {
            return col;
        }
        return src;
    }

    /** Whether the report's configuration sums the column (calculation type "B"). */
    private boolean isQtyCol(String col) {
        for (BigTableColConf c : ctx.getReportConf().getBigTableColConf()) {
            if ("B".equals(c.getCalType()) && c.getCol().equals(col)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isConstant(String src) {
        return src.startsWith("'") || NUMBER.matcher(src).matches();
    }

    private static Object constant(String src) {
        if (src.startsWith("'")) {
            return src.substring(1, src.endsWith("'") ? src.length() - 1 : src.length());
        }
        return new BigDecimal(src);
    }

    private DataSetX readBlock(SrcBlockConf block, Set<String> cols) {
        String entity = block.getSrcEntity();
        Map<String, String> map = block.getRepoColFullSrcColMap();
        List<String> select = new ArrayList<>();
        List<Field> constFields = new ArrayList<>();
        List<Object> constValues = new ArrayList<>();
        for (String col : cols) {
            String src = sourceOf(entity, map, col);
            if (src == null) {
                boolean qty = ctx.getShowQtyCols().contains(col) || ctx.getSumQtyCols4Count().contains(col)
                        || isQtyCol(col);
                constFields.add(new Field(col, qty ? DataType.BigDecimalType : DataType.StringType));
                constValues.add(qty ? BigDecimal.ZERO : null);
            } else if (isConstant(src)) {
                Object v = constant(src);
                constFields.add(new Field(col, v instanceof BigDecimal ? DataType.BigDecimalType : DataType.StringType));
                constValues.add(v);
            } else {
                select.add(src + " as " + col);
            }
        }
        if (select.isEmpty()) {
            select.add("id as " + "__blockid");
        }
        List<QFilter> filters = new ArrayList<>();
        if (ctx.getFixedFs() != null) {
            for (QFilter f : ctx.getFixedFs()) {
                QFilter t = translate(f, entity, map);
                if (t != null) {
                    filters.add(t);
                }
            }
        }
        if (block.getDataFs() != null) {
            filters.add(block.getDataFs());
        }
        DataSetX x = ctx.getCurrentJob().fromInput(new OrmInput(ctx.getReportEntity() + "." + entity, entity,
                String.join(",", select), filters.toArray(new QFilter[0])));
        if (!constFields.isEmpty()) {
            x = x.addFields(constFields.toArray(new Field[0]), constValues.toArray());
        }
        return x;
    }

    /**
     * A fixed filter (on a report column) as a filter on the block's source field; null when the
     * block fills the column with a constant or not at all. Filters with nested conditions stay as
     * they are.
     */
    private static QFilter translate(QFilter f, String entity, Map<String, String> map) {
        if (f.getNests(true) != null && !f.getNests(true).isEmpty()) {
            return f;
        }
        String src = sourceOf(entity, map, f.getProperty());
        if (src == null || isConstant(src)) {
            return null;
        }
        return src.equalsIgnoreCase(f.getProperty()) ? f : new QFilter(src, f.getCP(), f.getValue());
    }

    private DataSetX join(DataSetX all, JoinBlockConf join) {
        String entity = join.getJoinEntity();
        List<String> select = new ArrayList<>();
        List<String> right = new ArrayList<>();
        for (Map.Entry<String, String> on : join.getOnCols().entrySet()) {
            select.add(on.getValue() + " as __on_" + on.getKey());
        }
        for (Map.Entry<String, String> c : join.getRepoColFullSrcColMap().entrySet()) {
            select.add(c.getValue() + " as " + c.getKey());
            right.add(c.getKey());
        }
        List<QFilter> filters = new ArrayList<>();
        if (join.getDataFs() != null) {
            filters.add(join.getDataFs());
        }
        DataSetX other = ctx.getCurrentJob().fromInput(new OrmInput(ctx.getReportEntity() + "." + entity, entity,
                String.join(",", select), filters.toArray(new QFilter[0])));
        String[] left = all.getRowMeta().getFieldNames();
        JoinDataSetX joining = all.leftJoin(other);
        for (String col : join.getOnCols().keySet()) {
            joining = joining.on(col, "__on_" + col);
        }
        DataSetX joined = joining.select(left, right.toArray(new String[0]));
        if (!join.isAllowNotMatch()) {
            joined = joined.filter(right.get(0) + " is not null");
        }
        return joined;
    }
}
