/*
 * Finds every balance field whose mapped journal field equals the given one; a null field gives an
 * empty list.
 */
package kd.fi.arapcommon.balance;

import java.util.ArrayList;
import java.util.List;

/**
 * 按余额-流水映射，由流水字段找到对应的余额字段
 */
public class BalanceSettingParser {

    private final BalJouMapper mapper;

    public BalanceSettingParser(BalJouMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * 流水字段对应的余额字段
     *
     * @param journalField 流水字段
     * @return 余额字段，没有映射时为空列表
     */
    public List<String> getBalanceFields(String journalField) {
        // Several balance fields may map to one journal field, so every match is returned.
        List<String> balanceFields = new ArrayList<>(2);
        if (journalField == null) {
            return balanceFields;
        }
        for (String balanceField : mapper.getBalanceFields()) {
            // Calling equals on the argument tolerates balance fields with no journal field, such
            // as formulas.
            if (journalField.equals(mapper.getJournalField(balanceField))) {
                balanceFields.add(balanceField);
            }
        }
        return balanceFields;
    }
}
