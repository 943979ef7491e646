/* Stand-in for the host platform's operation service: runs a generic operation on records, in process. */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String opKey, DynamicObject[] data, OperateOption option) {
        return Operations.run(opKey, data, option);
    }
}
