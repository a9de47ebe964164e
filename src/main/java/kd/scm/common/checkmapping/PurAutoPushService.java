/*
 * Pushes selected source bill entries through the platform's conversion service to create target
 * bills, saves those bills, and reports the outcome in a map with the keys succed, message and
 * data. autoPush reads the request map and fills in defaults, and push loads the named conversion
 * rule or checks that one exists. pushStockBill turns the map of bill ids to entry ids into
 * selected rows and push arguments. doPushBill runs the conversion, loads the target objects,
 * saves them through PurCheckMappingUtils.save and records attachment panel information for the
 * returned ids. The only static state is the logger.
 */
package kd.scm.common.checkmapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ScmcUtil;

public final class PurAutoPushService {

    private static Log log = LogFactory.getLog(PurAutoPushService.class);

    /**
     * 下推单据
     * @param map 下推参数
     * @return 结果
     */
    public Map<String, Object> autoPush(Map<String, Object> map) {
        // This initial true is overwritten, because the map from doPushBill always carries succed
        // and is merged over this one.
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("succed", Boolean.TRUE);
        //来源单据类型
        String sourceEntity = map.get("sourceEntity").toString();
        //目标单据类型
        String targetEntity = map.get("targetEntity").toString();

        //转换规则，为空时按来源和目标单据类型下推
        Object ruleNumberObj = map.get("botpNumber");

        //生成单据的状态
        Object billStatusObj = map.get("billStatus");

        // billKey goes to the save step and defaults to the target entity number when absent.
        Object billKeyObj = map.get("billKey");

        //获取来源单据分录标识
        Object sourceEntryKeyObj = map.get("sourceEntryKey");
        String sourceEntryKey = "materialentry";
        if (sourceEntryKeyObj != null) {
            sourceEntryKey = sourceEntryKeyObj.toString();
        }

        String ruleNumber = null;
        if (ruleNumberObj != null) {
            ruleNumber = ruleNumberObj.toString();
        }


        // Generated bills default to the audited status value when billStatus is not supplied.
        String billStatus = BillStatusEnum.AUDIT.getVal();
        if (billStatusObj != null) {
            billStatus = billStatusObj.toString();
        }

        String billKey = null;

        if (billKeyObj != null) {
            billKey = billKeyObj.toString();
        } else {
            billKey = targetEntity;
        }

        //下推的单据分录
        Map<Long,Collection<Long>> pushData = (Map<Long,Collection<Long>>) map.get("pushData");

        Map<String,String> paramMap = (Map<String,String>) map.get("paramMap");
        push(resultMap, billKey, sourceEntity, targetEntity, paramMap, pushData, ruleNumber, billStatus, sourceEntryKey);
        return resultMap;
    }

    /**
     * sourceEntity:来源实体id；targetEntity:目的实体id；paramMap:其他参数；billStatus:生成目标单据的状态
     */
    private void push(Map<String, Object> resultMap, String billKey, String sourceEntity, String targetEntity, Map<String, String> paramMap,
                      Map<Long,Collection<Long>> pushData, String ruleId, String billStatus, String sourceEntryKey) {
        ConvertRuleElement convertRuleElementParam = null;
        final String errorMessage = ResManager.loadKDString("无可用的转换规则，生成失败。", "PurAutoPushService_1", "scm-sccore-common");
        // A given rule number is loaded directly. Otherwise the source–target pair must have at
        // least one rule, and a bare element with only the two entity numbers is built instead of
        // using one of the loaded rules.
        if (StringUtils.isNotBlank(ruleId)) {
            convertRuleElementParam = ConvertMetaServiceHelper.loadRule(ruleId);
        } else {
            List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity);
            if (ruleList == null || ruleList.isEmpty()) {
                throw new KDException(new ErrorCode("SRMERRORCODE005", errorMessage), errorMessage);
            }
            convertRuleElementParam = new ConvertRuleElement();
            convertRuleElementParam.setSourceEntityNumber(sourceEntity);
            convertRuleElementParam.setTargetEntityNumber(targetEntity);
        }

        // Null here means a named rule could not be loaded, and it is reported with the same error
        // as having no rules at all.
        if (convertRuleElementParam == null) {
            throw new KDException(new ErrorCode("SRMERRORCODE005", errorMessage), errorMessage);
        }

        resultMap.putAll(pushStockBill(billKey, convertRuleElementParam, pushData, paramMap, billStatus, sourceEntryKey));
    }

    /**
     * 调用botp的接口进行下推，返回推送结果信息
     * convertRuleElement：转换规则；pushData：下推的单据及分录id；billStatus：生成目标单据的状态
     */
    public static Map<String, Object> pushStockBill(String billKey, ConvertRuleElement element, Map<Long,Collection<Long>> pushData, Map<String, String> paramMap, String billStatus) {
        String sourceEntryKey = "materialentry";
        return pushStockBill(billKey, element, pushData, paramMap, billStatus, sourceEntryKey);
    }

    private static Map<String, Object> pushStockBill(String billKey, ConvertRuleElement element, Map<Long,Collection<Long>> pushData, Map<String, String> paramMap, String billStatus, String entryEntityKey) {
        String srcEntity = element.getSourceEntityNumber();
        String tarEntity = element.getTargetEntityNumber();

        PushArgs pushArgs = new PushArgs();
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tarEntity);
        pushArgs.setBuildConvReport(true);
        // The rule id is passed only when the element has one.
        if (element.getId() != null) {
            pushArgs.setRuleId(element.getId());
        }
        String sourceEntryKey = entryEntityKey;
        // When the rule's link policy has a non-blank entry key, it overrides the caller's key, so
        // selected rows name the entry the rule links from.
        LinkEntityPolicy linkEntityPolicy = element.getLinkEntityPolicy();
        if (linkEntityPolicy != null) {
            final String linkSourceEntryKey = linkEntityPolicy.getSourceEntryKey();
            if (StringUtils.isNotBlank(linkSourceEntryKey)) {
                sourceEntryKey = linkSourceEntryKey;
            }
        }
        for (Map.Entry<Long, Collection<Long>> entry : pushData.entrySet()) {
            Long billId = entry.getKey();
            // Each entry id becomes one selected row, and an id of 0 selects the bill by its
            // primary key alone. For pushData {100: [1, 2], 200: [0]} this gives three rows, the
            // last with no entry key value. Ids must be non-null because the comparison with 0L
            // unboxes them.
            for (Long entryId : entry.getValue()) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(billId);
                listSelectedRow.setEntryEntityKey(sourceEntryKey);
                if (entryId != 0L) {
                    listSelectedRow.setEntryPrimaryKeyValue(entryId);
                }
                selectedRowList.add(listSelectedRow);
            }
        }

        pushArgs.setSelectedRows(selectedRowList);
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            pushArgs.addCustomParam(entry.getKey(), entry.getValue());
        }

        return doPushBill(billKey, pushArgs, billStatus);
    }


    /**
     * Starts from a failed result with a default message, so every path returns both succed and
     * message.
     */
    private static Map<String, Object> doPushBill(String billKey, PushArgs pushArgs, String billStatus) {
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", Boolean.FALSE);
        returnMap.put("message", ResManager.loadKDString("没有消息。", "PurAutoPushService_3", "scm-sccore-common"));
        pushArgs.setBuildConvReport(true);
        // Every push gets botp_outformula set to false, in addition to the caller's parameters.
        pushArgs.addCustomParam("botp_outformula", String.valueOf(false));
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (result.isSuccess()) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
            // The provider loads referenced data into the target objects before they are saved.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                }
            };
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            // release is called right after loading, with the same provider and entity type.
            result.release(refDataProvider, mainType);
            StringBuilder errorMsg = new StringBuilder();   //保存失败信息
            if (!result.isSuccess()) {
                errorMsg.append(result.getMessage());
            }
            // errorMsg is passed to save, and whatever text it holds afterwards decides failure
            // below. The returned ids get attachment panel information only when the set is
            // non-empty.
            Set<Long> successIds = PurCheckMappingUtils.save(billKey, targetData, billStatus, errorMsg);
            if (successIds != null && successIds.size() > 0) {
                List<Object> pkIds = new ArrayList<>(targetData.size());
                pkIds.addAll(successIds);
                ScmcUtil.saveAttachmentPanelInfos(mainType, pkIds, result);
            }
            // Any collected error fails the whole call, but data still lists the ids that save
            // returned, so callers must read data even when succed is false.
            if (errorMsg.length() > 0) {
                //data返回保存成功的单据id
                returnMap.put("data", successIds);
                String message = "";
                // The last character of the collected text is dropped, so a one-character message
                // becomes empty.
                if (errorMsg.length() > 1) {
                    message = errorMsg.deleteCharAt(errorMsg.length() - 1).toString();
                }
                returnMap.put("message", message);
                returnMap.put("succed", false);
            } else {
                returnMap.put("data", successIds);
                returnMap.put("message", "ok");
                returnMap.put("succed", Boolean.TRUE);
            }
        } else {
            returnMap.put("succed", Boolean.FALSE);
            // The failure message is built from the source entity's display name, a localized
            // prefix and the service message, then each bill report's failure message followed by
            // a line separator.
            StringBuilder message = new StringBuilder();
            String sourceEntityNumber = pushArgs.getSourceEntityNumber();

            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(sourceEntityNumber);
            String sourceEntityName = entityType.getDisplayName().getLocaleValue();
            message.append(sourceEntityName);
            message.append(ResManager.loadKDString("下推单据异常:", "PurAutoPushService_2", "scm-sccore-common"));
            if (result.getMessage() != null) {
                message.append(result.getMessage());
            }
            result.getBillReports().forEach(row -> {
                if (row.getFailMessage() != null) {
                    message.append(row.getFailMessage()).append(System.lineSeparator());
                }
            });
            returnMap.put("message", message.toString());
            log.info("@@@采购订单下推单据异常：" + result.getMessage());
        }
        return returnMap;
    }
}
