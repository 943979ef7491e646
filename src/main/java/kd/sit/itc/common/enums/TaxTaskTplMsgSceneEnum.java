/*
 * Failure scenes of creating tax tasks from a template. TaxTaskNewSheduleTask writes the scene's
 * code and text into the creation log when a run fails.
 */
package kd.sit.itc.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum TaxTaskTplMsgSceneEnum {
    PERIODC_ALL_FAIL("1", "本期个税任务全部创建失败。"),
    UNAVAILABLE_TAXUNIT_FAIL("2", "纳税单位均不可用，个税任务创建失败。"),
    SOME_TAX_UNIT_UNAVAILABLE_FAIL("3", "部分纳税单位不可用：{0}。"),
    TAX_UNIT_UNENABLE_FAIL("4", "纳税单位已禁用：{0}。"),
    TAX_CATEGORY_UNAVAILABLE_FAIL("5", "个税种类不可用：{0}。"),
    CALRULE_UNAVAILABLE_FAIL("6", "个税种类{0}没有可用的计算规则。"),
    CALRULE_NOT_UNIQUE_FAIL("7", "个税种类{0}的计算规则不唯一。"),
    OTHER_FAIL("8", "个税任务创建失败：{0}");

    private final String code;
    private final String msg;

    TaxTaskTplMsgSceneEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg(Object... args) {
        return ResManager.loadKDString(msg, "TaxTaskTplMsgSceneEnum_" + code, "sit-itc-formplugin", args);
    }
}
