/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.ConvertRuleElement;

/**
 * Raised first in a conversion, before anything is read, so that plug-ins set up their variables.
 */
public class InitVariableEventArgs {

    private final ConvertRuleElement rule;
    private final OperateOption option;

    public InitVariableEventArgs(ConvertRuleElement rule, OperateOption option) {
        this.rule = rule;
        this.option = option;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public OperateOption getOption() {
        return option;
    }
}
