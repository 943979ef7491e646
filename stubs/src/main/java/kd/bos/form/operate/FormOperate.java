/* Stand-in for the host platform's FormOperate: one operation being run on a page. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;

public class FormOperate implements IEntityOperate {
    private final String operateKey;
    private final String type;
    private final LocaleString name;
    private final OperateOption option;
    private final String entityId;
    private final ListSelectedRowCollection selected;
    private boolean cancelRefresh;

    public FormOperate(String operateKey, String type, String name, OperateOption option, String entityId,
                       ListSelectedRowCollection selected) {
        this.operateKey = operateKey;
        this.type = type;
        this.name = new LocaleString(name);
        this.option = option;
        this.entityId = entityId;
        this.selected = selected;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return name;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getEntityId() {
        return entityId;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return selected;
    }

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    public boolean isCancelRefresh() {
        return cancelRefresh;
    }
}
