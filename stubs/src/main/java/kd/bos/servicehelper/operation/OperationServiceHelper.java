// Stand-in for the host platform: runs an operation on stored records. save stores them, submit,
// unsubmit, audit and unaudit set billstatus to B, A, C and A, delete removes them; any other
// operation succeeds without a change.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {
    /**
     * The option argument is ignored here, whereas the platform passes it on to the operation, so
     * any variables set on it change nothing in this stub.
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject bill = MemoryStore.find(entity, pk);
            if (bill == null) {
                result.addError(pk, "bill " + pk + " of " + entity + " does not exist");
            } else {
                bills.add(MemoryStore.copy(bill));
            }
        }
        run(operationKey, entity, bills, result);
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs,
            OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject obj : objs) {
            bills.add(obj);
        }
        OperationResult result = new OperationResult();
        run(operationKey, entity, bills, result);
        return result;
    }

    private static void run(String operationKey, String entity, List<DynamicObject> bills, OperationResult result) {
        for (DynamicObject bill : bills) {
            switch (operationKey) {
                case "delete":
                    MemoryStore.remove(entity, bill.getPkValue());
                    break;
                case "submit":
                    setStatus(bill, "B");
                    break;
                case "audit":
                    setStatus(bill, "C");
                    break;
                case "unsubmit":
                case "unaudit":
                    setStatus(bill, "A");
                    break;
                case "save":
                    MemoryStore.save(bill);
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
    }

    private static void setStatus(DynamicObject bill, String status) {
        bill.set("billstatus", status);
        MemoryStore.save(bill);
    }
}
