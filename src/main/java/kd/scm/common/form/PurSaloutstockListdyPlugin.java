package kd.scm.common.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurAutoPushService;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.checkmapping.PurInvoiceCfg;
import kd.scm.common.checkmapping.PurInvoiceCfgServiceImpl;
import kd.scm.common.checkmapping.PurInvoiceCfgUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrgUtil;
import kd.sdk.scm.common.extpoint.IPurSaloutstockService;

/**
 * 动态明细列表：勾选明细行生成发货单
 */
public class PurSaloutstockListdyPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Shared logger; in this class it is written to only when the supplier picker cannot resolve
     * suppliers for the current user's business partner.
     */
    private static Log log = LogFactory.getLog(PurSaloutstockListdyPlugin.class);

    /**
     * Wires the row-click listener, toolbar item clicks, button clicks and pre-filters for four F7
     * pickers. isPur is read once here and captured by the anonymous listeners below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid detailGrid = this.getView().getControl("detail_entryentity");
        detailGrid.addRowClickListener(this);
        this.addItemClickListeners("tbmain", "toolbarap", "flexpanelap2");
        this.addClickListeners("bacollapse", "barexpand", "barquery", "barreset");
        FormShowParameter formShowParameter =  this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Only the exact string "false" marks a supplier-side opening; null or any other value,
        // including a Boolean false, is treated as the purchaser side.
        Object isPur = customParams.get("isPur");
        BasedataEdit  billids = this.getControl("billids");
        // Order-number picker: limits the list to fixed bill and logistics status codes and, on
        // the supplier side, to the suppliers bound to the user's business partner.
        billids.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                List<Long> supplierList = null;
                if ("false".equals(isPur)) {
                    // 获取当前账号对应的业务伙伴，进而获取供应商对象
                    try {
                        // If this lookup throws, supplierList stays null and the supplier
                        // condition is left out, so only the status conditions apply.
                        supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
                    } catch (Exception e1) {
                    }
                }
                //按单号过滤：限定单据状态与物流状态
                QFilter baseDataFilter = new QFilter("billstatus", "in", new String[]{"C", "D", "E"});
                // A null or empty list adds no supplier condition at all rather than an empty
                // in-list.
                if(supplierList != null && supplierList.size() > 0){
                    baseDataFilter.and("supplier","in",supplierList);
                }
                // The empty and single-space entries let rows whose logistics status is blank pass
                // the filter along with the listed codes.
                baseDataFilter.and("logstatus","in",new String[]{"", " ", "A", "B", "D", "F"} );
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The condition is added to the picker's existing filter list rather than
                // replacing it.
                formShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
            }
        });

        BasedataEdit  supplier = this.getControl("supplier");
        // Supplier picker: combines the base-data control filter for the orgs chosen in the org
        // field with, on the supplier side, the business-partner supplier ids.
        supplier.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Org ids are read when the F7 opens, so the orgs chosen by then filter the suppliers.
                DynamicObjectCollection orgDyc  =(DynamicObjectCollection)getModel().getValue("org");
                Object[] orgIds  = DynamicObjectUtil.getMulBaseDataOfId(orgDyc);

                List<Long> supplierList = null;
                if ("false".equals(isPur)) {
                    // 获取当前账号对应的业务伙伴，进而获取供应商对象
                    try {
                        supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
                    } catch (Exception e) {
                        log.warn("该账号不是供应商账号，不需要过滤商务伙伴");
                    }
                }

                // A neutral starting filter, so each optional condition below can be chained with
                // and() whether or not the others apply.
                QFilter qFilter = QFilter.of("1=1");
                if (orgIds != null && orgIds.length > 0) {
                    List<Long> ctrlPurOrg = new ArrayList<>(8);
                    for (Object o : orgIds) {
                        // Each id is cast to Long to build the list that getBaseDataFilter takes
                        // for bd_supplier.
                        ctrlPurOrg.add((Long) o);
                    }
                    //按所选组织的基础资料控制策略过滤
                    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", ctrlPurOrg, false);
                    qFilter.and(baseDataFilter);
                }

                //过滤供应商
                if (CollectionUtils.isNotEmpty(supplierList)) {
                    // When both parts apply, a supplier must pass the org control filter and be in
                    // the partner's list.
                    qFilter.and(new QFilter("id", "in", supplierList));
                }

                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        });


        // Receiving-org picker: limited to the org ids returned by
        // OrgUtil.getUserHasAllInvPermissionOrgs for the current user.
        BasedataEdit  revOrg = this.getControl("revorg");
        revOrg.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The set drops duplicate org ids before they become an in-list.
                Set<Long> orgSet  = new HashSet<>(8);
                List<Long> orgList = OrgUtil.getUserHasAllInvPermissionOrgs();
                orgSet.addAll(orgList);
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",orgSet));
            }
        });

        // Operator picker: only entries whose opergrptype equals the fixed code below are listed.
        BasedataEdit  operator = this.getControl("operator");
        operator.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // 按业务组类型过滤
                QFilter baseDataFilter = new QFilter("opergrptype", "=", "CGZ");
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
            }
        });
    }

    /**
     * Adds nothing to the base behaviour; new data is created as the framework does by default.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    /**
     * Runs once the model exists: hides the toconfig control for supplier-side openings, then
     * queries so the grid is filled when the form opens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        IPageCache cache = this.getPageCache();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object isPur = customParams.get("isPur");
        if ("false".equals(isPur)) {
            this.getView().setVisible(false,new String[]{"toconfig"});
        }
        this.query(model, cache);
    }

    /**
     * 按配置设置字段可见性并查询明细数据
     *
     * @param model
     * @param cache
     */
    private void query(IDataModel model, IPageCache cache) {
        // 页面过滤参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object invoiceCfgNumberObj = customParams.get("invoiceCfgNumber");
        String invoiceCfgNumber = "";
        if (invoiceCfgNumberObj != null) {
            // The config number is also stored in the page cache under invoiceCfgNumber; this
            // class itself reads the number from the custom params each time.
            cache.put("invoiceCfgNumber", invoiceCfgNumberObj.toString());
            invoiceCfgNumber = invoiceCfgNumberObj.toString();
        }
        // Visibility is applied before loading, so the columns follow the config even when the
        // query returns no rows or no config number is given.
        this.setFieldVisible(invoiceCfgNumber);

        this.initData(model);
        //加载动态明细数据
        allotDynamicData();
        // Refreshes detail_entryentity on the client after its rows were rebuilt inside beginInit
        // and endInit.
        this.getView().updateView("detail_entryentity");
    }

    /**
     * 按配置查询并组装明细数据
     */
    private void allotDynamicData() {
        // 页面过滤参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Defaults to the purchaser side; only the string "false" switches it, the same test used
        // elsewhere in this class.
        Boolean isPur = true;
        // 判断当前页面打开逻辑，是采购还是其他岗位
        Object isPurObj = customParams.get("isPur");
        if ("false".equals(isPurObj)) {
            isPur = false;
        }
        //动态获取页面详细配置数据
        Object invoiceCfgNumberObj = customParams.get("invoiceCfgNumber");
        String invoiceCfgNumber = "";
        if (invoiceCfgNumberObj != null) {
            invoiceCfgNumber = invoiceCfgNumberObj.toString();
        }

        // Without a config number nothing is queried, and this return comes before
        // deleteEntryData, so the grid keeps whatever rows it already had.
        if (StringUtils.isBlank(invoiceCfgNumber)) {
            return;
        }
        //对接渠道id
        String jointchanneldata = getJointChannelId();
        //查询条件Filter
        Map<String, Map<String, Object>> filterParams = new HashMap<>(2);
        //查询条件Filter，实际过滤条件
        PurInvoiceCfgServiceImpl service = new PurInvoiceCfgServiceImpl(isPur);
        // filterParams stays empty; every user criterion travels in the map built from the filter
        // fields.
        Map<String, Object> buildQueryParams = buildQueryParams();
        // The returned rows carry the de_-prefixed properties read below and, later, copied into
        // the grid by matching property names.
        DynamicObjectCollection dys = service.getData(filterParams, buildQueryParams, jointchanneldata, invoiceCfgNumber);
        //缓存本行关联物流单数量，key：订单分录id + 计划行id
        Map<String, BigDecimal> sourceentryidrelateoutstockqtyMap = new HashMap<>(1024);
        //缓存订单分录已分配的关联物流单数量，key：订单分录id
        Map<Long, BigDecimal> sourceentryidavailableqtyMap = new HashMap<>(1024);

        //缓存物料的id
        Collection<Long> materialIds = new HashSet<>(1024);
        //缓存单位的id
        Collection<Long> unitIds = new HashSet<>(1024);

        //先删除动态列头中的所有明细分录行
        this.getModel().deleteEntryData("detail_entryentity");
        // Two passes: the first picks each row's delivery date and plan quantities and splits
        // every order entry's related logistics quantity across its rows while collecting material
        // and unit ids; the second loads those materials and units in bulk and fills the available
        // quantities in both units.
        if (CollectionUtils.isNotEmpty(dys)) {
            for (DynamicObject detailEntryEntity : dys) {
                //交货日期(取计划交货日期，否则取分录交货日期)
                Object plandeliverdate = detailEntryEntity.get("de_plandeliverdate");
                Object entrydelidate = detailEntryEntity.get("de_entrydelidate");
                if (plandeliverdate != null) {
                    detailEntryEntity.set("de_delidate", plandeliverdate);
                } else {
                    detailEntryEntity.set("de_delidate", entrydelidate);
                }

                //基本数量(计划基本数量大于0时取计划基本数量)
                BigDecimal basicqty = detailEntryEntity.getBigDecimal("de_basicqty");
                BigDecimal planbasicqty = detailEntryEntity.getBigDecimal("de_planbasicqty1");
                if (planbasicqty != null && (planbasicqty).compareTo(BigDecimal.ZERO) > 0) {
                    detailEntryEntity.set("de_baseplanqty", planbasicqty);
                } else {
                    detailEntryEntity.set("de_baseplanqty", basicqty);
                }

                //数量(计划数量大于0时取计划数量)
                BigDecimal qty = detailEntryEntity.getBigDecimal("de_qty");
                BigDecimal planqty = detailEntryEntity.getBigDecimal("de_planqty1");
                if (planqty != null && (planqty).compareTo(BigDecimal.ZERO) > 0) {
                    detailEntryEntity.set("de_planqty", planqty);
                } else {
                    detailEntryEntity.set("de_planqty", qty);
                }

                //可关联出库数量=计划数量-关联物流数量
                Long sourceentryid = detailEntryEntity.getLong("de_sourceentryid");
                // de_planqty is read back after being set just above, so it already holds the plan
                // quantity or the entry quantity chosen for this row.
                Long sourceplanid = detailEntryEntity.getLong("de_sourceplanid");
                //计划数量
                BigDecimal de_planqty = detailEntryEntity.getBigDecimal("de_planqty");
                //查询得到的关联物流数量
                BigDecimal relateoutstockqty = detailEntryEntity.getBigDecimal("de_relateoutstockqty");
                //同一订单分录在之前各行已分配的关联物流数量
                BigDecimal hisrelateoutstockqty = sourceentryidavailableqtyMap.get(sourceentryid) == null ? BigDecimal.ZERO : sourceentryidavailableqtyMap.get(sourceentryid);
                //剩余未分配的关联物流数量
                BigDecimal currelateoutstockqty = relateoutstockqty.subtract(hisrelateoutstockqty);
                //剩余关联数量超过本行计划数量时，本行只分配计划数量
                if (currelateoutstockqty.compareTo(de_planqty) > 0) {
                    // Example for one order entry with plan rows of 10 and 6 where the query
                    // reports 12 related on each: the first row has nothing allocated yet, 12
                    // exceeds 10, so it takes 10 and the running total becomes 10.
                    sourceentryidavailableqtyMap.put(sourceentryid, hisrelateoutstockqty.add(de_planqty));
                    // The key is the entry id and plan id concatenated as strings; the second pass
                    // rebuilds it the same way to read the allocation back.
                    sourceentryidrelateoutstockqtyMap.put(String.valueOf(sourceentryid) + String.valueOf(sourceplanid), de_planqty);
                } else {
                    // Continuing the example: the second row sees 12 minus 10 = 2, which does not
                    // exceed 6, so it takes 2 and the running total becomes the full 12.
                    sourceentryidavailableqtyMap.put(sourceentryid, relateoutstockqty);
                    sourceentryidrelateoutstockqtyMap.put(String.valueOf(sourceentryid) + String.valueOf(sourceplanid), currelateoutstockqty);
                }

                //组装物料的id
                materialIds.add(detailEntryEntity.getLong("de_material"));
                //组装单位的id
                unitIds.add(detailEntryEntity.getLong("de_unit"));
                unitIds.add(detailEntryEntity.getLong("de_basicunit"));
            }

            //数据加载
            Map<Object, DynamicObject> materialCaches = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), "bd_material");
            Map<Object, DynamicObject> measureunitsCache = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(), "bd_measureunits");

            for (DynamicObject detailEntryEntity : dys) {
                Long sourceentryid = detailEntryEntity.getLong("de_sourceentryid");
                Long sourceplanid = detailEntryEntity.getLong("de_sourceplanid");
                //计划数量
                BigDecimal de_planqty = detailEntryEntity.getBigDecimal("de_planqty");
                // The allocation from the first pass replaces the queried related quantity;
                // available = plan minus allocation, and de_qty, the quantity to ship, starts at
                // that amount. In the example the rows get 10 − 10 = 0 and 6 − 2 = 4.
                BigDecimal relateoutstockqty = sourceentryidrelateoutstockqtyMap.get(String.valueOf(sourceentryid) + String.valueOf(sourceplanid));
                if (relateoutstockqty != null) {
                    detailEntryEntity.set("de_relateoutstockqty", relateoutstockqty);
                    //可关联出库数量=计划数量-关联物流数量
                    BigDecimal subtract = de_planqty.subtract(relateoutstockqty);
                    detailEntryEntity.set("de_reavailableqty", subtract);
                    detailEntryEntity.set("de_qty", subtract);
                }

                //关联物流单数量基本单位
                BigDecimal relateoutstockbasicqty = BigDecimal.ZERO;
                //计划数量基本单位
                BigDecimal baseplanqty = BigDecimal.ZERO;
                //物料 单位 基本单位
                Object material = detailEntryEntity.get("de_material");
                Object unit = detailEntryEntity.get("de_unit");
                Object basicunit = detailEntryEntity.get("de_basicunit");
                // A material id of 0L sets the base quantities to the unit quantities; the unit
                // comparison right after still runs and sets the values that are kept.
                if (material.equals(0L)) {
                    relateoutstockbasicqty = relateoutstockqty;
                    baseplanqty = de_planqty;
                }
                // When the unit is already the base unit the quantities are taken over without
                // conversion.
                if (unit.equals(basicunit)) {
                    relateoutstockbasicqty = relateoutstockqty;
                    baseplanqty = de_planqty;
                } else {
                    // getDesQtyConv converts with the loaded material, the row unit and the base
                    // unit; a zero or null quantity skips the call and a null result falls back to
                    // the unconverted value.
                    if (relateoutstockqty != null && relateoutstockqty.compareTo(BigDecimal.ZERO) != 0) {
                        relateoutstockbasicqty = CommonUtil.getDesQtyConv(materialCaches.get(material), measureunitsCache.get(unit), relateoutstockqty, measureunitsCache.get(basicunit));
                        if (relateoutstockbasicqty == null) {
                            relateoutstockbasicqty = relateoutstockqty;
                        }
                    } else {
                        relateoutstockbasicqty = relateoutstockqty;
                    }

                    // The plan quantity goes through the same conversion, with the same fallback
                    // when the quantity is zero or the result is null.
                    if (de_planqty.compareTo(BigDecimal.ZERO) != 0) {
                        baseplanqty = CommonUtil.getDesQtyConv(materialCaches.get(material), measureunitsCache.get(unit), de_planqty, measureunitsCache.get(basicunit));
                        if (baseplanqty == null) {
                            baseplanqty = de_planqty;
                        }
                    } else {
                        baseplanqty = de_planqty;
                    }
                }

                // Base-unit fields are written only when both values exist. Example: a plan of 6
                // boxes converting to 72 pieces and an allocation of 2 boxes converting to 24 give
                // a base available and base quantity of 48.
                if (relateoutstockbasicqty != null && baseplanqty != null) {
                    detailEntryEntity.set("de_relateoutstockbaseqty", relateoutstockbasicqty);
                    //可关联出库数量=计划数量-关联物流数量
                    BigDecimal subtract = baseplanqty.subtract(relateoutstockbasicqty);
                    detailEntryEntity.set("de_reavailablebaseqty", subtract);
                    detailEntryEntity.set("de_baseqty", subtract);
                }
            }
            // Only reached when the query returned rows, which buildDynamicData relies on when it
            // reads the first row.
            this.buildDynamicData(dys);
        }
    }

    /**
     * 过滤框查询参数
     *
     * @return
     */
    private Map<String, Object> buildQueryParams() {
        Map<String, Object> paramMap = new HashMap<>(8);
        IDataModel model = this.getModel();
        // 单号
        Object billids = model.getValue("billids");
        // Each multi-select filter is added only when it holds values, so an empty field sets no
        // condition.
        if (CollectionUtils.isNotEmpty((DynamicObjectCollection) billids)) {
            paramMap.put("billids", DynamicObjectUtil.getMulBaseDataOfId((DynamicObjectCollection) billids));
        }

        // 交货日期从
        Object billdatefromObj = model.getValue("delidatefrom");
        if (null != billdatefromObj) {
            Date billdatefrom = (Date) billdatefromObj;
            // Dates are passed as formatted strings rather than Date objects.
            paramMap.put("billdatefrom", DateUtil.date2str(billdatefrom, "yyyy-MM-dd HH:mm:ss"));
        }
        // 交货日期至
        Object billdatetoObj = model.getValue("delidateto");
        if (null != billdatetoObj) {
            Date billdateto = (Date) billdatetoObj;
            // The upper bound goes through DateUtil.formatEndDate before formatting, unlike the
            // lower bound.
            paramMap.put("billdateto", DateUtil.date2str(DateUtil.formatEndDate(billdateto), "yyyy-MM-dd HH:mm:ss"));
        }

        // 计划交货日期从
        Object plandelidatefromObj = model.getValue("plandelidatefrom");
        if (null != plandelidatefromObj) {
            Date plandelidatefrom = (Date) plandelidatefromObj;
            paramMap.put("plandelidatefrom", DateUtil.date2str(plandelidatefrom, "yyyy-MM-dd HH:mm:ss"));
        }
        // 计划交货日期至
        Object plandelidatetoObj = model.getValue("plandelidateto");
        if (null != plandelidatetoObj) {
            Date plandelidateto = (Date) plandelidatetoObj;
            paramMap.put("plandelidateto", DateUtil.date2str(DateUtil.formatEndDate(plandelidateto), "yyyy-MM-dd HH:mm:ss"));
        }

        // 物料id
        Object materialobj = model.getValue("material");
        if (CollectionUtils.isNotEmpty((DynamicObjectCollection) materialobj)) {
            paramMap.put("materials", DynamicObjectUtil.getMulBaseDataOfId((DynamicObjectCollection) materialobj));
        }
        //物料编码，按空格拆分
        Object materialcode = model.getValue("materialcode");
        if (null != materialcode && StringUtils.isNotEmpty(materialcode.toString().trim())) {
            String materialCodeStr = materialcode.toString();
            // Splits on a single space: "A01 B02" gives two codes, while two spaces in a row or a
            // leading space yield an empty element in the array.
            String[] materialCodeArray = materialCodeStr.split(" ");
            paramMap.put("materialcode", materialCodeArray);
        }

        //供应商
        Object supplierscope = model.getValue("supplier");
        if (CollectionUtils.isNotEmpty((DynamicObjectCollection) supplierscope)) {
            // Supplier, org, receiving org, warehouse and operator ids are joined into one string
            // by CommonUtil.objs2str, while order and material ids stay as arrays.
            paramMap.put("supplier", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId((DynamicObjectCollection) supplierscope)));
        }

        //组织
        Object orgscope = model.getValue("org");
        if (CollectionUtils.isNotEmpty((DynamicObjectCollection) orgscope)) {
            paramMap.put("org", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId((DynamicObjectCollection) orgscope)));
        }

        //接收组织
        Object revorgscope = model.getValue("revorg");
        if (CollectionUtils.isNotEmpty((DynamicObjectCollection) revorgscope)) {
            paramMap.put("revorg", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId((DynamicObjectCollection) revorgscope)));
        }

        //仓库
        Object warehousescope = model.getValue("warehouse");
        if (CollectionUtils.isNotEmpty((DynamicObjectCollection) warehousescope)) {
            paramMap.put("warehouse", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId((DynamicObjectCollection) warehousescope)));
        }

        //业务员
        Object operatorscope = model.getValue("operator");
        if (CollectionUtils.isNotEmpty((DynamicObjectCollection) operatorscope)) {
            paramMap.put("operator", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId((DynamicObjectCollection) operatorscope)));
        }
        // 获取插件参数集合（界面配置）
        Map<String, Object> pluginParams = getPluginParams(model);
        if (pluginParams != null && !pluginParams.isEmpty()) {
            paramMap.putAll(pluginParams);
        }
        return paramMap;
    }

    /**
     * 构建动态数据源
     *
     * @param dys
     */
    private void buildDynamicData(DynamicObjectCollection dys) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //动态分录标识
        String entryKey = "detail_entryentity";
        //动态列头属性值
        List<String> properties = DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
        //返回值属性键值
        Map<String, String> keyMap = DynamicObjectUtil.getDynamicObjectKeyMap(dys.get(0));
        // i is the 1-based seq and, minus one, the row index in the setter; it advances only for
        // copied rows, so available quantities of 5, 0 and 3 give two rows with seq 1 and 2.
        int i = 1;
        //批量操作
        TableValueSetter ts = new TableValueSetter();
        for (DynamicObject dy : dys) {
            BigDecimal de_reavailableqty = dy.getBigDecimal("de_reavailableqty");
            // Rows with nothing left to ship, zero or negative available, are left out of the
            // grid.
            if (de_reavailableqty.compareTo(BigDecimal.ZERO) > 0) {
                for (String key : properties) {
                    if (null != keyMap.get(key)) {
                        ts.set(key, dy.get(key), i - 1);
                    }
                }
                //设置分录序列
                ts.set("seq", i, i - 1);
                i++;
            }
        }
        //设置为初始化状态，批量新增多行数据
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, ts);
        model.endInit();
    }

    /**
     * 获取配置插件的扩展查询参数
     */
    private Map<String, Object> getPluginParams(IDataModel model) {
        Map<String, Object> params = new HashMap<String, Object>(16);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object invoiceCfgNumberObj = customParams.get("invoiceCfgNumber");
        String invoiceCfgNumber = "";
        if (invoiceCfgNumberObj != null) {
            invoiceCfgNumber = invoiceCfgNumberObj.toString();
        }
        // The config found here is passed straight to getPlugin, which reads its entry plugin map.
        PurInvoiceCfg purInvoiceCfg = PurInvoiceCfgUtils.findPurInvoiceCfgs(invoiceCfgNumber);
        // 单据节点集合
        Map<String, IPurSaloutstockService> entryPluginMaps = getPlugin(purInvoiceCfg);
        for (Map.Entry<String, IPurSaloutstockService> entry : entryPluginMaps.entrySet()) {
            String entityKey = entry.getKey();
            IPurSaloutstockService saloutstockWobench = entry.getValue();
            // 插件及其具体字段属性获取
            List<String> extendParams = saloutstockWobench.getExtendParams();
            if (extendParams != null && !extendParams.isEmpty()) {
                // 值过滤，过滤为null的字段，防止插件中空指针
                Map<String, Object> filter = new HashMap<>(extendParams.size());

                // Only fields with a non-null value are handed to the plugin; if none have one,
                // the plugin is not asked at all.
                extendParams.forEach(fieldKey -> {
                    Object value = model.getValue(fieldKey);
                    if (null != value) {
                        filter.put(fieldKey, model.getValue(fieldKey));
                    }
                });

                if (!filter.isEmpty()) {
                    // A plugin that returns null or an empty map adds no entry for its source
                    // entity.
                    Map<String, Object> entityParams = saloutstockWobench.getParamsMap(filter);
                    if (entityParams != null && !entityParams.isEmpty()) {
                        params.put(entityKey, entityParams);
                    }
                }
            }
        }
        return params;
    }

    /**
     * 加载插件
     *
     * @param purInvoiceCfg
     * @return
     */
    @SuppressWarnings("unchecked")
    private Map<String, IPurSaloutstockService> getPlugin(PurInvoiceCfg purInvoiceCfg) {
        // Maps each source entity key to an instance of the class named in the config.
        Map<String, IPurSaloutstockService> entryPluginMap = new HashMap(8);

        Map<String, String> entryPluginNameMap = purInvoiceCfg.getEntryPluginMap();
        for (Map.Entry<String, String> entry : entryPluginNameMap.entrySet()) {
            String entryKey = entry.getKey();
            String pluginName = entry.getValue();
            // Classes are created by name; one that does not implement IPurSaloutstockService is
            // left out of the map without any message.
            Object newInstance = TypesContainer.createInstance(pluginName);
            if (newInstance instanceof IPurSaloutstockService) {
                IPurSaloutstockService plugin = (IPurSaloutstockService) newInstance;
                entryPluginMap.put(entryKey, plugin);
            }
        }
        return entryPluginMap;
    }

    /**
     * Shows or hides detail-grid columns per the invoice config: the detail_entryentity controls
     * are read from the metadata of the purchaser or supplier list form, and
     * PurInvoiceCfgUtils.splitFields sorts their keys into shown and hidden lists.
     */
    private void setFieldVisible(String invoiceCfgNumber) {
        // 根据表单元数据加载明细分录字段
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object isPur = customParams.get("isPur");

        String entryKey = "pur_saloutstock_listdy";
        if ("false".equals(isPur)) {
            entryKey = "scp_saloutstock_listdy";
        }

        // If the metadata cannot be loaded, fieldProps stays empty and no column is shown or
        // hidden.
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(entryKey);
        if (formmeta != null) {
            Map<String, List<ControlAp<?>>> detailEntryControls = PurCheckMappingUtils.getProEntitykey(formmeta, "detail_entryentity");
            PurCheckMappingUtils.getProItemMap(detailEntryControls, fieldProps, new ArrayList<>(8), false, true);
        }
        // 按配置拆分显示与隐藏字段
        PurInvoiceCfg findPurInvoiceCfgs = PurInvoiceCfgUtils.findPurInvoiceCfgs(invoiceCfgNumber);
        // With no config found, a null visibility map is passed on to splitFields.
        Map<String, Boolean> entryRowBillVisiableMap = findPurInvoiceCfgs == null ? null : findPurInvoiceCfgs.getEntryRowBillVisiableMap();
        List<String> showFields = new ArrayList<>(8);
        List<String> hiddenFields = new ArrayList<>(8);
        PurInvoiceCfgUtils.splitFields(fieldProps, entryRowBillVisiableMap, showFields, hiddenFields);

        // Each setVisible call is skipped when its list is empty.
        if (CollectionUtils.isNotEmpty(showFields)) {
            getView().setVisible(true, showFields.toArray(new String[0]));
        }
        if (CollectionUtils.isNotEmpty(hiddenFields)) {
            getView().setVisible(false, hiddenFields.toArray(new String[0]));
        }
    }

    /**
     * 重置按钮方法
     */
    private void reset() {
        // Clears every filter field but does not rerun the query; the grid keeps its rows until
        // the next query.
        IDataModel model = this.getModel();
        model.setValue("billids", null);
        model.setValue("plandelidatefrom", null);
        model.setValue("plandelidateto", null);
        model.setValue("delidatefrom", null);
        model.setValue("delidateto", null);
        model.setValue("materialcode", "");
        model.setValue("material", null);
        model.setValue("org", null);
        model.setValue("revorg", null);
        model.setValue("warehouse", null);
        model.setValue("operator", null);
        model.setValue("supplier", null);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object entryKeyObj = customParams.get("entryKey");
        // The bill key defaults to "pur_saloutstock". It is passed on as billKey, which also
        // becomes the form id opened after the push.
        String entryKey = "pur_saloutstock";
        if (entryKeyObj != null) {
            entryKey = entryKeyObj.toString();
        }

        // Only tosalout is handled: validation comes first, and a failed check stops before the
        // orders are confirmed or anything is pushed.
        switch (operateKey) {
            case "tosalout":
                //勾选数据
                List<DynamicObject> selectRows = getSelectRows("detail_entryentity");
                Boolean checkData = validSelectRows(selectRows);
                if (checkData) {
                    // agreeorder runs on the source orders before the push; its result is not read
                    // here, and the push follows once the call returns.
                    agreeOrder(selectRows);
                    push2SaloutStock(entryKey, selectRows);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 对选中行的源订单执行确认操作
     *
     * @param selectRows
     */
    private void agreeOrder(List<DynamicObject> selectRows) {
        // The set collapses duplicates, so each source order is operated on once even when several
        // of its rows are selected.
        Set<Long> orderbillid = new HashSet<>(8);
        for (DynamicObject row : selectRows) {
            Long srcbillid = row.getLong("de_sourcebillid");
            orderbillid.add(srcbillid);
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("ishasright", String.valueOf(true));
        //执行操作
        OperationServiceHelper.executeOperate("agreeorder", "scp_order", orderbillid.toArray(), option);
    }

    /**
     * Pushes the selected rows into the configured target bill once per source type, using the
     * conversion rule the config maps to that type, then opens the result: one created id opens
     * that bill in edit mode under billKey, several open a bos_list filtered to those ids.
     */
    public void push2SaloutStock(String billKey, List<DynamicObject> selectRows) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object invoiceCfgNumberObj = customParams.get("invoiceCfgNumber");
        String invoiceCfgNumber = null;
        if (invoiceCfgNumberObj != null) {
            invoiceCfgNumber = invoiceCfgNumberObj.toString();
        }

        PurInvoiceCfg findPurInvoiceCfgs = PurInvoiceCfgUtils.findPurInvoiceCfgs(invoiceCfgNumber);
        // Without a config the user is told to contact the administrator and nothing is pushed.
        if (findPurInvoiceCfgs == null) {
            getView().showTipNotification(ResManager.loadKDString("找不到相关配置，请联系管理员。", "PurSaloutstockListdyPlugin_1", "scm-sccore-common"));
            return;
        }
        //推送数据集合
        Map<String, Map<Long, Collection<Long>>> pushRowsData = buildPushDataBySelectRow(selectRows);
        //自动推送传递的参数
        Map<String, Map<String, String>> paramMap = buildParamBySelectRow(selectRows, billKey);
        // This check runs after both maps are built; with no selected rows they are empty and the
        // user is asked to select data first.
        if (pushRowsData == null || pushRowsData.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据再发货。", "PurSaloutstockListdyPlugin_2", "scm-sccore-common"));
            return;
        }
        // 获取目标单据标识
        String targetBillKey = findPurInvoiceCfgs.getTargetBill();
        // 获取源单与转换规则的对应关系
        Map<String, String> entryBotpRuleMap = findPurInvoiceCfgs.getEntryBotpRuleMap();
        // 初始化 获取结果数据集合
        Set<Long> pkIds = new HashSet<>(8);
        StringBuilder errorMsg = new StringBuilder();

        // Each source type becomes its own autoPush call with its own rule, parameters and
        // bill-to-entry map.
        for (Map.Entry<String, Map<Long, Collection<Long>>> entry : pushRowsData.entrySet()) {
            // 获取源单标识
            String sourceEntity = entry.getKey();
            // 根据源单标识获取规则id
            String ruleId = entryBotpRuleMap.get(sourceEntity);
            // 获取源单对应的推送参数
            Map<String, String> param = paramMap.get(sourceEntity);
            Map<String, Object> toStockParamMap = new HashMap<>(8);
            // 获取 接口实现类推送参数
            Map<Long, Collection<Long>> pushData = pushRowsData.get(sourceEntity);
            toStockParamMap.put("sourceEntity", sourceEntity);
            toStockParamMap.put("targetEntity", targetBillKey);
            toStockParamMap.put("billKey", billKey);
            toStockParamMap.put("paramMap", param);
            toStockParamMap.put("botpNumber", ruleId);
            // New bills are requested in the saved status.
            toStockParamMap.put("billStatus", BillStatusEnum.SAVE.getVal());
            toStockParamMap.put("pushData", pushData);
            // 调用发货单推送接口实现类
            PurAutoPushService service = new PurAutoPushService();
            // autoPush reports succed, data with the created ids, and message; messages from
            // failed source types are appended one after another.
            Map<String, Object> resultMap = service.autoPush(toStockParamMap);
            if (resultMap != null) {
                Object successPkIds = resultMap.get("data");
                Object succed = resultMap.get("succed");
                // Ids from every successful source type are gathered, so a single tosalout can
                // produce bills from several conversions.
                if ((Boolean) succed && successPkIds instanceof Set) {
                    pkIds.addAll((Set<Long>) successPkIds);
                } else {
                    Object errorMsgObj = resultMap.get("message");
                    if (errorMsgObj != null) {
                        errorMsg.append(errorMsgObj.toString());
                    }
                }
            }
        }
        // Errors are shown even when other source types succeeded, and the successful bills are
        // still opened below.
        if (errorMsg.length() > 0) {
            getView().showTipNotification(errorMsg.toString());
        }

        if (!pkIds.isEmpty() && pkIds.size() == 1) {
            // Queues the loaddata callback so the list requeries after the push; it runs in both
            // success branches.
            sendAction();
            //返回成功数据结果，打开发货单界面
            BillShowParameter billShowParameter = new BillShowParameter();
            //设置单据标识
            billShowParameter.setFormId(billKey);
            //设置操作状态
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            //设置单据主键
            billShowParameter.setPkId(pkIds.iterator().next());
            //设置打开方式为新标签页
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(billShowParameter);
        } else if (!pkIds.isEmpty() && pkIds.size() > 1) {
            sendAction();
            //返回成功数据结果，打开发货单列表
            ListShowParameter listShowParameter = new ListShowParameter();
            //设置单据标识
            listShowParameter.setBillFormId(billKey);
            //设置列表标识
            listShowParameter.setFormId("bos_list");
            //设置打开方式为新标签页
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The list opens filtered to exactly the bills created by this push.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", pkIds));
            getView().showForm(listShowParameter);
        }
    }

    /*
        自动推送 传参
     */
    private Map<String, Map<String, String>> buildParamBySelectRow(List<DynamicObject> selectRows, String billKey) {
        // Builds, per source type, one flat string map keyed by a field prefix plus the source
        // entry id: curqty_ sums de_qty over selected rows of the same entry, and sourcebillkey_,
        // sourcebillid_ and sourcebillno_ record where the entry came from.
        Map<String, Map<String, String>> paramMap = new HashMap<>(8);
        for (DynamicObject row : selectRows) {
            // 获取源单标识
            String entryKey = row.getString("de_sourcetype");
            // 参数集合为空时新建
            Map<String, String> map = paramMap.get(entryKey);
            if (map == null) {
                map = new HashMap<>(8);
            }
            Long srcentryid = row.getLong("de_sourceentryid");
            BigDecimal qty = row.getBigDecimal("de_qty");
            // A zero or null quantity adds no curqty_ entry, but the source keys below are still
            // written for that entry.
            if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
                String qtyStr = map.get("curqty_" + srcentryid);
                BigDecimal oldqty = BigDecimal.ZERO;
                // 同一分录id已有数量时累加
                if (qtyStr != null) {
                    oldqty = new BigDecimal(qtyStr);
                }
                // Example: two selected rows of entry 101 with 3 and 4 give curqty_101 = "7".
                BigDecimal addqty = qty.add(oldqty);
                // 写入数量
                map.put("curqty_" + srcentryid, String.valueOf(addqty));
            }
            Long srcbillid = row.getLong("de_sourcebillid");
            // 获取源单单据号
            String srcbillno = row.getString("de_pobillno");
            map.put("sourcebillkey_" + srcentryid, entryKey);
            map.put("sourcebillid_" + srcentryid, String.valueOf(srcbillid));
            // String.valueOf turns a missing bill number into the text "null".
            map.put("sourcebillno_" + srcentryid, String.valueOf(srcbillno));
            paramMap.put(entryKey, map);
        }
        return paramMap;
    }

    /**
     * Groups selected rows as source type, then source bill id, then a set of source entry ids;
     * the set keeps an entry once even when several of its plan rows are selected.
     */
    private Map<String, Map<Long, Collection<Long>>> buildPushDataBySelectRow(List<DynamicObject> selectRows) {
        //源单标识 -> (源单id -> 分录id集合)
        Map<String, Map<Long, Collection<Long>>> selectEntryBillEntryIds = new HashMap<>(8);
        for (DynamicObject row : selectRows) {
            // 获取源单标识
            String entryKey = row.getString("de_sourcetype");
            // 根据源单标识获取 源单id -> 分录id 集合
            Map<Long, Collection<Long>> map = selectEntryBillEntryIds.get(entryKey);
            if (map == null) {
                map = new HashMap<>(8);
            }
            // 获取源单分录id
            Long srcentryid = row.getLong("de_sourceentryid");
            // 获取源单id
            Long srcbillid = row.getLong("de_sourcebillid");
            Collection<Long> collection = map.get(srcbillid);
            if (collection == null) {
                collection = new HashSet<>(8);
            }
            collection.add(srcentryid);
            map.put(srcbillid, collection);
            selectEntryBillEntryIds.put(entryKey, map);
        }
        return selectEntryBillEntryIds;
    }

    /**
     * Maps the grid's selected row indexes to model entry rows in selection order; no selection
     * gives an empty list.
     */
    private List<DynamicObject> getSelectRows(String entryKey) {
        // 获取分录表格
        EntryGrid grid = getControl(entryKey);
        IDataModel model = this.getModel();
        // 获取 选中 行 索引
        int[] selectedIndexs = grid.getEntryState().getSelectedRows();
        List<DynamicObject> selectedRows = new ArrayList<>(8);
        for (int i = 0; i < selectedIndexs.length; i++) {
            // 获取 选中行  数据实体
            selectedRows.add(model.getEntryRowEntity(entryKey, selectedIndexs[i]));
        }
        return selectedRows;
    }

    /**
     * 校验本次发货数量是否超过订单分录可出库数量
     *
     * @param selectRows
     */
    private Boolean validSelectRows(List<DynamicObject> selectRows) {
        StringBuilder sb = new StringBuilder();
        // 初始化分录数量集合
        Map<Long, BigDecimal> entryidCurDevQty = new HashMap<>(8);
        // 按订单分录汇总本次发货数量
        for (DynamicObject dy : selectRows) {
            // Quantities are summed per order entry because several plan rows can share one entry,
            // e.g. rows of 3 and 4 on entry 101 total 7.
            Long srcentryid = dy.getLong("de_sourceentryid");
            BigDecimal curDevQty = entryidCurDevQty.get(srcentryid);
            BigDecimal devQty = dy.getBigDecimal("de_qty");
            if (curDevQty == null) {
                entryidCurDevQty.put(srcentryid, devQty);
                continue;
            } else {
                BigDecimal allQty = devQty.add(curDevQty);
                entryidCurDevQty.put(srcentryid, allQty);
            }
        }
        //<订单分录id,可出库数量>
        Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty = assembleOrderAvailableBasicQty(entryidCurDevQty.keySet());
        Map<Long, BigDecimal> availableQtyMap = new HashMap<>(8);
        // 比对订单分录可出库数量与本次发货数量
        for (Map.Entry<Long, BigDecimal> entry : entryidCurDevQty.entrySet()) {
            Long srcentryid = entry.getKey();
            BigDecimal curDevQty = entryidCurDevQty.get(srcentryid);
            Map<String, BigDecimal> stepQtyMap = assembleOrderAvailableBasicQty.get(srcentryid);
            if (stepQtyMap != null) {
                // Only the qty value of each entry's map is compared; an entry missing from the
                // result or with a null quantity passes. Example: available 5 against a total of 7
                // flags the entry with 5.
                BigDecimal availableQty = stepQtyMap.get("qty");
                if (curDevQty != null && availableQty != null && availableQty.compareTo(curDevQty) < 0) {
                    availableQtyMap.put(srcentryid, availableQty);
                }
            }
        }
        if (availableQtyMap != null && availableQtyMap.size() > 0) {
            // Every selected row of a flagged entry gets its own line, so two rows of one entry
            // produce two lines with the same maximum.
            for (DynamicObject dy : selectRows) {
                Integer seq = dy.getInt("seq");
                Long srcentryid = dy.getLong("de_sourceentryid");
                String srcbillno = dy.getString("de_pobillno");
                if (availableQtyMap.containsKey(srcentryid)) {
                    BigDecimal availableQty = availableQtyMap.get(srcentryid);
                    String loadKDString = ResManager.loadKDString("第{0}行：“本次发货数量”总数超过最大可执行数量:{1}。（订单号：{2}）", "PurSaloutstockListdyPlugin_3", "scm-sccore-common", seq, availableQty, srcbillno);
                    sb.append(loadKDString).append(System.lineSeparator());
                }
            }
        }
        if (sb.length() > 0) {
            getView().showMessage(ResManager.loadKDString("发货失败。", "PurSaloutstockListdyPlugin_4", "scm-sccore-common"), sb.toString(), MessageTypes.Default);
            // Returning false after the message keeps afterDoOperation from confirming orders or
            // pushing.
            return false;
        }
        return true;
    }

    /**
     * 查询订单各分录可出库基本数量
     *
     * @param orderEntryIds 订单分录id
     * @return
     */
    private Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty(Collection<Long> orderEntryIds) {
        // Asks the pur app's available-quantity service, through DispatchServiceHelper, with the
        // entry ids and a map naming the target bill type, the value scene and the property to
        // read; the result is cast unchecked to entry id to quantity map.
        Map<String, String> customParamMap = new HashMap<>(6);
        //目标单据类型
        customParamMap.put("tgtbilltype", "scp_saloutstock");
        //取值场景
        customParamMap.put("getvaluescene", "validator");
        //获取字段
        customParamMap.put("valueproperty", "relateoutstockbaseqty");
        return (Map<Long, Map<String, BigDecimal>>) DispatchServiceHelper.invokeBizService(
                "scm", "pur", "IPurAvailableStockBasicQtyService", "getOrderStockAvailableBasicQty", new Object[]{orderEntryIds, customParamMap});
    }

    /**
     * barrefresh and barquery both rerun the query, barreset only clears the filters, and tblclose
     * closes the form.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickKey = evt.getItemKey();
        IDataModel model = this.getModel();
        IPageCache cache = this.getPageCache();
        // An empty key skips the switch.
        if (clickKey.length() != 0) {
            switch (clickKey) {
                case "barrefresh":
                case "barquery":
                    this.query(model, cache);
                    break;
                case "barreset":
                    this.reset();
                    break;
                case "tblclose":
                    close();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 初始化数据
     *
     * @param model
     */
    private void initData(IDataModel model) {
    }

    /**
     * When the parent is one of the two workbench forms, the parent is closed and sendFormAction
     * sends that close to the client; otherwise only this form closes.
     */
    private void close() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            if ("pur_saloutinstock_wobench".equals(entityId) || "scp_saloutinstock_wobench".equals(entityId)) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(parentView);
            } else {
                this.getView().close();
            }
        } else {
            this.getView().close();
        }
    }

    /**
     * Handles the loaddata callback queued by sendAction after a push, rerunning the query so the
     * grid reflects the new bills.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (Objects.nonNull(e) && !StringUtils.isEmpty(e.getName()) && e.getName().equals("loaddata")) {
            this.query(this.getModel(), this.getPageCache());
        }
    }

    /**
     * Queues a client action that calls back asynchronously under the name loaddata with zero
     * duration; the reload itself happens in clientCallBack.
     */
    private void sendAction() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>(8);
        param.put("name", "loaddata");
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);
    }

    /**
     * 获取对接渠道id，未传入时取默认渠道
     *
     * @return
     */
    private String getJointChannelId() {
        Object jointchanneldata = this.getView().getFormShowParameter().getCustomParams().get("jointchanneldata");
        if (jointchanneldata == null) {
            jointchanneldata = SystemJointChannelHelper.getDefaultJointChannelId();
        }
        // String.valueOf turns a null default channel id into the text "null".
        return String.valueOf(jointchanneldata);
    }

    /**
     * barquery and barreset are registered as click listeners as well as being handled in
     * itemClick, so this switch handles them when they arrive as button clicks.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control bt = (Control) evt.getSource();
        String key = bt.getKey();
        IDataModel model = this.getModel();
        IPageCache cache = this.getPageCache();
        switch (key) {
            case "barexpand":
            case "bacollapse":
                // Both toggle buttons pass their own key, which decides whether the secondary
                // filters are shown or hidden.
                this.setVisiable(key);
                break;
            case "barquery":
                this.query(model, cache);
                break;
            case "barreset":
                this.reset();
                break;

            default:
                break;
        }
    }

    /**
     * Forces the collapsed layout each time data is bound, so the secondary filters start hidden.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setVisiable("bacollapse");
    }

    /**
     * bacollapse hides the org, receiving org, supplier, operator and warehouse filters and shows
     * barexpand in place of bacollapse; any other key shows them and swaps the buttons back. An
     * empty key falls back to the state cached under barbtn, and the key used is cached there
     * again.
     */
    private void setVisiable(String barbtn) {
        IFormView view = this.getView();
        String barbtnCache = this.getPageCache().get("barbtn");
        if (StringUtils.isEmpty(barbtn) && StringUtils.isNotEmpty(barbtnCache)) {
            barbtn = barbtnCache;
        }
        if ("bacollapse".equals(barbtn)) {
            view.setVisible(false, new String[]{"org", "revorg", "supplier", "operator", "warehouse"});
            view.setVisible(false, new String[]{"bacollapse"});
            view.setVisible(true, new String[]{"barexpand"});
        } else {
            view.setVisible(true, new String[]{"org", "revorg", "supplier", "operator", "warehouse"});
            view.setVisible(true, new String[]{"bacollapse"});
            view.setVisible(false, new String[]{"barexpand"});
        }
        this.getPageCache().put("barbtn", barbtn);
    }

}
