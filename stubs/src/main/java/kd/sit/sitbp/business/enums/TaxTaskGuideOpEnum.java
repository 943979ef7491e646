/* Stand-in for the tax base library's TaxTaskGuideOpEnum: the tax task guide's operations. */
package kd.sit.sitbp.business.enums;

import java.text.MessageFormat;

/**
 * Each code is the operation key in the step lists' metadata, and its toolbar button is "btn_" + code; of() also takes
 * the constant's name.
 */
public enum TaxTaskGuideOpEnum {
    REFER_ALL_SRC_DATA("referallsrcdata", "引用全部数据"),
    REFER_SPECIAL_SRC_DATA("referspecialsrcdata", "引用指定数据"),
    ROLLBACK_REFER_SRC_DATA_BY_PERSON("rollbackreferbyperson", "按人员撤销引用"),
    ROLLBACK_REFER_SRC_DATA_BY_TASK("rollbackreferbytask", "按任务撤销引用"),
    EXPORT_REPORT("exportreport", "导出报表"),
    ROLLBACK_EXPORT_REPORT("rollbackexportreport", "撤销导出"),
    LOCK("lock", "锁定"),
    ROLLBACK_LOCK_BY_PERSON("rollbacklockbyperson", "按人员解锁"),
    ROLLBACK_LOCK_BY_TASK("rollbacklockbytask", "按任务解锁"),
    IMPORT("import", "导入"),
    ROLLBACK_IMPORT("rollbackimport", "撤销导入"),
    FEEDBACK("feedback", "反馈"),
    ROLLBACK_FEEDBACK("rollbackfeedback", "撤销反馈"),
    DECLARE("declare", "标记申报"),
    ROLLBACK_DECLARE("rollbackdeclare", "撤销标记申报"),
    END("end", "结束任务"),
    ROLLBACK_END("rollbackend", "撤销结束任务"),
    CONFIRM("confirm", "确认"),
    ROLLBACK_CONFIRM("rollbackconfirm", "撤销确认"),
    VIEW_DIF_REPORT("viewdifreport", "查看差值明细");

    private final String code;
    private final String name;

    TaxTaskGuideOpEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getBtnFlag() {
        return "btn_" + code;
    }

    public String loadKDString() {
        return name;
    }

    public String confirmMsgI18n() {
        return MessageFormat.format("确定要执行“{0}”操作吗？", name);
    }

    public static TaxTaskGuideOpEnum of(String key) {
        for (TaxTaskGuideOpEnum e : values()) {
            if (e.code.equals(key) || e.name().equals(key)) {
                return e;
            }
        }
        return null;
    }
}
