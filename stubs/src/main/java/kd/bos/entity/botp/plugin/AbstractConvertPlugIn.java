/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

/**
 * A convert plug-in: the push (ConvertServiceHelper.push) raises these events in this order:
 * initVariable, beforeBuildRowCondition, afterBuildQueryParemeter, afterGetSourceData,
 * beforeCreateTarget, afterFieldMapping, afterCreateLink, afterConvert.
 */
public abstract class AbstractConvertPlugIn {

    private ConvertRuleElement rule;
    private OperateOption option;
    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;

    /** Gives the plug-in its conversion before the first event (called by the push). */
    public void initialize(ConvertRuleElement rule, OperateOption option, BillEntityType srcMainType,
            BillEntityType tgtMainType) {
        this.rule = rule;
        this.option = option;
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    /** The rule this conversion runs by. */
    public ConvertRuleElement getRule() {
        return rule;
    }

    /** The push's option: its variables are the push's custom parameters. */
    public OperateOption getOption() {
        return option;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void beforeCreateTarget(BeforeCreateTargetEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
