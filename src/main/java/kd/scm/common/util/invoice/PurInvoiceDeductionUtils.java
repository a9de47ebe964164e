/*
 * Lets a purchase check or invoice bill pick claim bills to deduct, then writes the picked rows
 * into its deductentry grid. selectDeductData builds a filter from the current bill's org,
 * supplier, currency, first-row line type and existing deductions. It then opens a modal lookup
 * list of the claim bill type, with a close callback keyed claimSelectCallback on the given class.
 * When that list closes, the caller hands the event to deductCallback, which re-queries the picked
 * claims and adds one deduct row per whole claim or per picked claim entry. The public
 * setDeductInfo overload instead copies deduction fields from a check entry whose field names
 * carry a suffix.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.util.LineTypeUtil;

public class PurInvoiceDeductionUtils {
    /**
     * Builds the claim filter and opens the lookup without returning anything; the picked rows
     * arrive later through the close callback. The bill must expose org, supplier, curr and
     * deductentry, and claimBillKey is set as the listed bill form.
     */
    public static void selectDeductData(String callBackClassName, IFormView view, DynamicObject bill, String claimBillKey){
        // 获取当前单据的结算组织/供应商/币别
        Set<Long> settleOrgs = new HashSet<>(8);
        Set<Long> suppliers = new HashSet<>(8);
        Set<Long> currs = new HashSet<>(8);
        if (null != bill.getDynamicObject("org")){
            settleOrgs.add(bill.getLong("org.id"));
        }
        if (null != bill.getDynamicObject("supplier")){
            suppliers.add(bill.getLong("supplier.id"));
        }
        if (null != bill.getDynamicObject("curr")){
            currs.add(bill.getLong("curr.id"));
        }
        // Every candidate claim must match these fixed processingtype, cfmstatus and billstatus
        // codes, whatever the calling bill type.
        QFilter claimFilter = new QFilter("processingtype","=","1");
        claimFilter.and(new QFilter("cfmstatus","=","B"));
        claimFilter.and(new QFilter("billstatus","=","C"));
        // Each set holds at most the single id taken from the bill. When a reference is empty its
        // set stays empty and the matching "in" condition is skipped, which widens the search
        // rather than blocking it.
        if(currs.size()>0){
            claimFilter.and(new QFilter("curr.id","in",currs));
        }
        if (suppliers.size()>0){
            claimFilter.and(new QFilter("supplier.id","in",suppliers));
        }

        if (settleOrgs.size()>0){
            claimFilter.and(new QFilter("org.id","in",settleOrgs));
        }

        // Only the first entry row decides the line-type flag. pur_check reads materialentry,
        // while scp_check and both invoice types read entryentity1; any other entity, or an empty
        // entry, keeps false.
        boolean amountLineTypeControlCriterion = false;

        String entityKey = bill.getDynamicObjectType().getName();
        if ("pur_check".equals(entityKey)){
            DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(dynamicObjectCollection.get(0));
            }
        }else if("scp_check".equals(entityKey) || "pur_invoice".equals(entityKey) || "scp_invoice".equals(entityKey)){
            DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("entryentity1");
            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                amountLineTypeControlCriterion = LineTypeUtil.isAmountLineTypeControlCriterion(dynamicObjectCollection.get(0));
            }
        }
        // The flag selects exactly one controlcriterion value: amount-controlled lines see only
        // claims with 1, and all others see only claims with 0.
        if(!amountLineTypeControlCriterion){
            claimFilter.and(new QFilter("controlcriterion","=","0"));
        }else{
            claimFilter.and(new QFilter("controlcriterion","=","1"));
        }
        // Check bills exclude settlementtype 2 and need claim amount not yet checked. A claim
        // without entries qualifies on header totals: sumtaxamount -500 and checksumtaxamount 200
        // give 500-200=300>0. A claim with entries qualifies when an entry's claimed minus checked
        // amount is above zero. Using abs lets negative and positive claims compare the same way.
        if("pur_check".equals(entityKey) || "scp_check".equals(entityKey)){
            claimFilter.and(new QFilter("settlementtype","!=","2"));
            String sumtaxamountKey = "(abs(sumtaxamount)-abs(checksumtaxamount))";
            String entrytaxamountKey = "(abs(materialentry.claimtaxamount)-abs(materialentry.checktaxamount))";
            QFilter qf = new QFilter(sumtaxamountKey,">", BigDecimal.ZERO);
            qf.and(QFilter.isNull("materialentry.id"));
            qf.or(entrytaxamountKey,">",BigDecimal.ZERO);
            claimFilter.and(qf);

        }else if("pur_invoice".equals(entityKey) || "scp_invoice".equals(entityKey)){

            // Invoice bills exclude settlementtype 1 and accept only unchecked claims. That means
            // a zero checksumtaxamount on an entry-less claim, or an entry whose checktaxamount is
            // zero.
            claimFilter.and(new QFilter("settlementtype","!=","1"));
            QFilter checksumtaxamountQf = new QFilter("abs(checksumtaxamount)","=", BigDecimal.ZERO);
            checksumtaxamountQf.and(QFilter.isNull("materialentry.id"));
            checksumtaxamountQf.or("abs(materialentry.checktaxamount)","=", BigDecimal.ZERO);
            claimFilter.and(checksumtaxamountQf);
        }
        // Applied for every bill type: the claim, or one of its entries, must still have amount
        // not linked to invoices. It uses the same header-or-entry pattern with
        // relateinvsumtaxamount and relateinvoicetaxamount.
        String sumtaxamountKey = "(abs(sumtaxamount)-abs(relateinvsumtaxamount))";
        String entrytaxamountKey = "(abs(materialentry.claimtaxamount)-abs(materialentry.relateinvoicetaxamount))";
        QFilter qf = new QFilter(sumtaxamountKey,">", BigDecimal.ZERO);
        qf.and(QFilter.isNull("materialentry.id"));
        qf.or(entrytaxamountKey,">",BigDecimal.ZERO);
        claimFilter.and(qf);

        // Claims already on this bill are kept out of the list. A deduct row with a nonzero source
        // entry id blocks that claim entry. A row whose entry id is the string "0" marks a
        // whole-claim deduction and blocks the claim by header id. Rows with a blank entry id are
        // ignored.
        DynamicObjectCollection deductInfo = bill.getDynamicObjectCollection("deductentry");
        List<Long> entryDeductId = new ArrayList<>(8);
        List<Long> deductId = new ArrayList<>(8);
        for (DynamicObject dy : deductInfo) {
            String srcbillentryid = dy.getString("srcentryidde");
            if(StringUtils.isNotBlank(srcbillentryid) && !"0".equals(srcbillentryid)){
                entryDeductId.add(Long.parseLong(srcbillentryid));
            }else if("0".equals(srcbillentryid)){
                String srcbillid = dy.getString("srcbillidde");
                deductId.add(Long.parseLong(srcbillid));
            }
        }

        // The isNull branch keeps entry-less claims selectable, because their null
        // materialentry.id would not satisfy a not-in test on its own.
        if (CollectionUtils.isNotEmpty(entryDeductId)){
            QFilter qf0 = new QFilter("materialentry.id","not in",entryDeductId);
            qf0.or(QFilter.isNull("materialentry.id"));
            claimFilter.and(qf0);
        }
        if(CollectionUtils.isNotEmpty(deductId)){
            claimFilter.and("id","not in",deductId);
        }

        // Shows the claim bill as a modal bos_listf7 lookup, 960 by 600 pixels, with the
        // ismergerows custom parameter set to false and no title. The form plugin named by
        // callBackClassName receives the close event under the key claimSelectCallback.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId(claimBillKey);
        listShowParameter.getListFilterParameter().setFilter(claimFilter);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.getCustomParams().put("ismergerows", false);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("600px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCloseCallBack(new CloseCallBack(callBackClassName, "claimSelectCallback"));
        view.showForm(listShowParameter);
    }

    /**
     * Handles the lookup's return by casting returnData to ListSelectedRowCollection and
     * re-querying the selected claim ids with header and entry fields. Each qualifying result row
     * appends a new deductentry row to the view's model. Nothing happens when the dialog closes
     * without data.
     */
    public static void deductCallback(ClosedCallBackEvent closedCallBackEvent, IFormView view, DynamicObject dataEntity, String claimBillKey) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            ListSelectedRowCollection cols = (ListSelectedRowCollection) returnData;
            Object[] primaryKeyValues = cols.getPrimaryKeyValues();
            Object[] entryPrimaryKeyValues = cols.getEntryPrimaryKeyValues();

            // The picked entry ids act as a filter because the query returns every entry of each
            // picked claim, not only the entries the user ticked.
            Set<Object> entryPrimaryKeyValueSet = new HashSet<>(Arrays.asList(entryPrimaryKeyValues));

            QFilter qf = new QFilter("id", "in", primaryKeyValues);
            String selectProps = "id,billno,purorg,billdate,person,sumtaxamount,claimtype,curr.id currid,supplier.id supplierid,org.id orgid,claimdesc,"
                    + "relateinvsumtaxamount,checksumtaxamount,"
                    + "materialentry.id entryid,materialentry.seq seq,materialentry.qty qty,materialentry.pobillno pobillno,materialentry.receiptbillno receiptbillno,materialentry.goods.id goods,materialentry.goodsdesc goodsdesc,materialentry.materialid.id materialid,materialentry.materialname materialname,materialentry.unit.id unit,materialentry.remark remark,"
                    + "materialentry.claimtaxamount claimtaxamount,materialentry.relateinvoicetaxamount relateinvoicetaxamount,materialentry.checktaxamount checktaxamount,"
                    + "materialentry.srcbillentity srcbillentity,materialentry.srcbillnumber srcbillnumber,materialentry.srcbillid srcbillid,materialentry.srcbillentryid srcbillentryid,materialentry.srcbillentryseq srcbillentryseq,"
                    + "materialentry.mainbillentity mainbillentity,materialentry.mainbillnumber mainbillnumber,materialentry.mainbillid mainbillid,materialentry.mainbillentryid mainbillentryid,materialentry.mainbillentryseq mainbillentryseq";

            // Rows come back one per claim entry, newest claim id first. The loop treats an
            // entryid of 0 as a claim without entries.
            List<DynamicObject> querys = QueryServiceHelper.query(claimBillKey, selectProps, new QFilter[]{qf}, "id desc");

            for (DynamicObject query : querys) {
                Object entryid = query.get("entryid");
                // Whole-claim row: the deduction is the header total minus the larger of the
                // checked and invoiced totals, stored negated. For example, sumtaxamount 1000,
                // checksumtaxamount 300 and relateinvsumtaxamount 400 give 1000-400=600, written
                // as -600. The claim description then overwrites the remark that setDeductInfo put
                // into notede.
                if(entryid.equals(0L)){
                    int createNewEntryRow = view.getModel().createNewEntryRow("deductentry");
                    setDeductInfo(query,view.getModel(),createNewEntryRow,claimBillKey);
                    BigDecimal sumtaxamount = query.getBigDecimal("sumtaxamount");
                    BigDecimal checksumtaxamount = query.getBigDecimal("checksumtaxamount");
                    BigDecimal relateinvsumtaxamount = query.getBigDecimal("relateinvsumtaxamount");
                    BigDecimal deducttaxamount = sumtaxamount.subtract(checksumtaxamount.max(relateinvsumtaxamount));
                    view.getModel().setValue("notede",query.getString("claimdesc"),createNewEntryRow);
                    view.getModel().setValue("deducttaxamount",deducttaxamount.negate(),createNewEntryRow);
                }else {
                    // Entry row: only picked entries are added, using the same rule at entry
                    // level. For example, claimtaxamount 500, checktaxamount 0 and
                    // relateinvoicetaxamount 200 give -300, and notede keeps the entry remark.
                    if (entryPrimaryKeyValueSet.contains(entryid)) {
                        int createNewEntryRow = view.getModel().createNewEntryRow("deductentry");
                        setDeductInfo(query, view.getModel(), createNewEntryRow, claimBillKey);
                        BigDecimal claimtaxamount = query.getBigDecimal("claimtaxamount");
                        BigDecimal relateinvoicetaxamount = query.getBigDecimal("relateinvoicetaxamount");
                        BigDecimal checktaxamount = query.getBigDecimal("checktaxamount");
                        BigDecimal deducttaxamount = claimtaxamount.subtract(checktaxamount.max(relateinvoicetaxamount));
                        view.getModel().setValue("deducttaxamount", deducttaxamount.negate(), createNewEntryRow);
                    }
                }
            }

        }
    }

    /**
     * Fills one new deductentry row from a query row, recording claimBillKey as both source bill
     * and source bill type. The claim's own number, id, entry id and seq are stored as the source,
     * and the main bill fields come straight from the claim entry. Amounts are left to the caller.
     */
    private static void setDeductInfo(DynamicObject query, IDataModel model, int createNewEntryRow, String claimBillKey) {
        model.setValue("pobillnode", query.get("pobillno"), createNewEntryRow);
        model.setValue("sourcebillde", claimBillKey, createNewEntryRow);
        model.setValue("billnode", query.get("billno"), createNewEntryRow);
        model.setValue("billdatede", query.get("billdate"), createNewEntryRow);
        model.setValue("notede", query.get("remark"), createNewEntryRow);
        model.setValue("materialde", query.get("materialid"), createNewEntryRow);
        model.setValue("materialnamede", query.get("materialname"), createNewEntryRow);
        model.setValue("qtyde", query.get("qty"), createNewEntryRow);
        model.setValue("unitde", query.get("unit"), createNewEntryRow);
        model.setValue("goodsde", query.get("goods"), createNewEntryRow);
        model.setValue("goodsdescde", query.get("goodsdesc"), createNewEntryRow);
        model.setValue("srcbilltypede", claimBillKey, createNewEntryRow);
        model.setValue("srcbillnumberde", query.get("billno"), createNewEntryRow);
        model.setValue("srcbillidde", query.get("id"), createNewEntryRow);
        model.setValue("srcentryidde", query.get("entryid"), createNewEntryRow);
        model.setValue("srcbillentryseqde", query.get("seq"), createNewEntryRow);

        model.setValue("mainbillentityde", query.get("mainbillentity"), createNewEntryRow);
        model.setValue("mainbillnumberde", query.get("mainbillnumber"), createNewEntryRow);
        model.setValue("mainbillidde", query.get("mainbillid"), createNewEntryRow);
        model.setValue("mainbillentryidde", query.get("mainbillentryid"), createNewEntryRow);
        model.setValue("mainbillentryseqde", query.get("mainbillentryseq"), createNewEntryRow);
    }

    /**
     * Copies fields from a check entry into a deduction entry, appending suffix to every source
     * name except actchecktaxamount, which is read unsuffixed. With suffix "1", pobillno1 fills
     * both pobillnode and mainbillnumberde, and inbillno1 fills both billnode and srcbillnumberde.
     * Unlike the private overload, it sets entrystatusde and sets no mainbillentityde or sequence
     * fields.
     */
    public static void setDeductInfo(DynamicObject deduteEntry, DynamicObject checkEntry, String suffix) {
        deduteEntry.set("pobillnode", checkEntry.get("pobillno" + suffix));
        deduteEntry.set("sourcebillde", checkEntry.get("sourcebill" + suffix));
        deduteEntry.set("billnode", checkEntry.get("inbillno" + suffix));
        deduteEntry.set("billdatede", checkEntry.get("inbilldate" + suffix));
        deduteEntry.set("notede", checkEntry.get("note" + suffix));
        deduteEntry.set("materialde", checkEntry.get("material" + suffix));
        deduteEntry.set("materialnamede", checkEntry.get("materialnametext" + suffix));
        deduteEntry.set("qtyde", checkEntry.get("qty" + suffix));
        deduteEntry.set("unitde", checkEntry.get("unit" + suffix));
        deduteEntry.set("goodsde", checkEntry.get("goods" + suffix));
        deduteEntry.set("goodsdescde", checkEntry.get("goodsdesc" + suffix));
        deduteEntry.set("srcbilltypede", checkEntry.get("srcbilltype" + suffix));
        deduteEntry.set("srcbillnumberde", checkEntry.get("inbillno" + suffix));
        deduteEntry.set("srcbillidde", checkEntry.get("srcbillid" + suffix));
        deduteEntry.set("srcentryidde", checkEntry.get("srcentryid" + suffix));
        deduteEntry.set("mainbillnumberde", checkEntry.get("pobillno" + suffix));
        deduteEntry.set("mainbillidde", checkEntry.get("pobillid" + suffix));
        deduteEntry.set("mainbillentryidde", checkEntry.get("poentryid" + suffix));
        deduteEntry.set("entrystatusde", checkEntry.get("entrystatus" + suffix));
        deduteEntry.set("deducttaxamount", checkEntry.get("actchecktaxamount"));
    }
}
