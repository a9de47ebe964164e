/*
 * Checks the JSON reply of a multi-system call, held in a MultiDataHandleResult, and fails with
 * KDBizException when the reply's success flag is missing or false. Both methods parse the reply
 * into a map and read the caller's success key and the "message" entry. cleanAutoRecBillno also
 * acts on success: it collects entry ids from the request's parameter map, loads the
 * scp_saloutstock bills that hold them, blanks autorecbillno on exactly those rows and saves the
 * bills through SRMStoreDataTraceHelper. The successField passed in must be the key the called
 * side writes into its reply.
 */
package kd.scm.sccore.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 多系统通用分析
 **/
public class MultiDataHandleResultAnalysisUtils {
    /**
     *
     * @param scDataHandleResult,执行结果
     * @param successField,执行应用请返回结果，请注意，呼叫方和被呼叫方一定要一致
     */
    public static void showcallBackMessage(MultiDataHandleResult scDataHandleResult,final String successField ){
        String resultMessage = scDataHandleResult.getMessage();
        // The reply must be a JSON object; it is read into a raw Map, so values keep their parsed
        // JSON types.
        Map messageResultMap = SerializationUtils.fromJsonString(resultMessage, Map.class);
        Object success = messageResultMap.get(successField);
        Object message = messageResultMap.get("message");
        // Only a Boolean true passes; a missing or false flag falls through to the exception, and
        // a non-Boolean value fails the cast with ClassCastException.
        if(success!=null && (boolean)success){

        }else{
            // The exception text is whatever the called side put under "message".
            throw new KDBizException(message.toString());
        }
    }
    /**
     *
     * @param scDataHandleResult,执行结果
     * @param successField,执行应用请返回结果，请注意，呼叫方和被呼叫方一定要一致
     */
    public static void cleanAutoRecBillno(MultiDataHandleResult scDataHandleResult,final String successField ){
        String resultMessage = scDataHandleResult.getMessage();
        Map messageResultMap = SerializationUtils.fromJsonString(resultMessage, Map.class);
        Object success = messageResultMap.get(successField);
        Object message = messageResultMap.get("message");
        // Same success test as showcallBackMessage; only a successful reply leads to clearing the
        // rows.
        if(success!=null && (boolean)success){
            //清空分录上的 autorecbillno
            ScMultiParamArgs reqParams = scDataHandleResult.getReqParams();
            // The request parameters are cast to ScMultiCosmicStdParamArgs; any other
            // ScMultiParamArgs type throws ClassCastException here.
            ScMultiCosmicStdParamArgs multiCosmicStdParamArgs = (ScMultiCosmicStdParamArgs)reqParams;
            Map<String, Object> paramMap = multiCosmicStdParamArgs.getParamMap();
            // With no parameters there are no ids to clear, so the method returns without loading
            // or saving anything.
            if(CollectionUtils.isEmpty(paramMap)){
                return;
            }
            // Two payload shapes are accepted: a single "srcsysbillentryids" list of string ids,
            // or a map whose values are each a list of ids.
            Object srcsysbillentryidsObj = paramMap.get("srcsysbillentryids");
            List<Long> srcsysbillentryids =null;
            //多单据异构处理
            if(srcsysbillentryidsObj ==null){
                srcsysbillentryids = new ArrayList<>(8);
                // Every non-null value in the map is taken as a list of Long ids and merged, e.g.
                // {"a":[1,2],"b":[3]} gives [1,2,3]; null values are skipped.
                for(Map.Entry<String,Object> entry:paramMap.entrySet()){
                    Object entryvalue = entry.getValue();
                    if(entryvalue !=null){
                        List<Long> value = (List<Long>)entryvalue;
                        srcsysbillentryids.addAll(value);
                    }
                }
            }else{//老的单据处理
                List<String> srcsysbillentryidsList = (List<String>)srcsysbillentryidsObj;
                // Each string id is turned into a Long, so a non-numeric id throws
                // NumberFormatException before any bill is loaded.
                srcsysbillentryids = srcsysbillentryidsList.stream().map(Long::parseLong).collect(Collectors.toList());
            }

            // An empty id list skips both the load and the save.
            if(!CollectionUtils.isEmpty(srcsysbillentryids)){
                QFilter qFilter = new QFilter("materialentry.id", "in", srcsysbillentryids);
                // The filter selects whole bills by entry id, then only the rows whose ids were
                // passed have autorecbillno cleared.
                DynamicObject[] saloutBills = BusinessDataServiceHelper.load("scp_saloutstock",
                        "id,billno,materialentry.autorecbillno", qFilter.toArray());
                for(DynamicObject bill:saloutBills){
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("materialentry");
                    for(DynamicObject row:entries){
                        // The row id is boxed to Long and compared by value against the collected
                        // ids, so rows of the same bill whose ids were not passed keep their
                        // value.
                        if(srcsysbillentryids.contains(row.getLong("id"))){
                            // The field is set to an empty string, not null.
                            row.set("autorecbillno","");
                        }
                    }
                }
                if(saloutBills!=null){
                    // Every loaded bill is saved, including bills in which only some rows changed.
                    SRMStoreDataTraceHelper.saveStoreData(saloutBills);
                }
            }
        }else{
            // A failed reply throws the same way as showcallBackMessage, and no rows are touched.
            throw new KDBizException(message.toString());
        }
    }
}
