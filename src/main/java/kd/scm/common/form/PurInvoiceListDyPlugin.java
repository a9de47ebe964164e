/*
 * Drives an invoicing workbench form: it loads candidate source rows into the detail_entryentity
 * grid, checks the current-invoice quantity or tax amount the user types per row, and pushes
 * selected rows into invoice bills. Loading runs through query, which takes invoiceCfgNumber from
 * the form's custom parameters, sets column visibility from that configuration, defaults the start
 * date, gathers the filter fields into a parameter map for PurInvoiceCfgServiceImpl and rebuilds
 * the grid. The toinvoice operation validates the selection, groups rows by source bill type and
 * calls PurAutoPushService once per group with that type's conversion rule. After bills are
 * created a loaddata client callback is queued, and clientCallBack answers it by running query
 * again. The custom parameters isPur, entryKey, invoiceCfgNumber and jointchanneldata are read
 * from the show parameter at each use rather than kept in fields.
 */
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
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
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
import kd.sdk.scm.common.extpoint.IPurInvoiceCfgService;

/**
 * 开票工作台界面的插件
 */
public class PurInvoiceListDyPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Shared logger; it is only written to by the supplier F7 handler when the business partner
     * lookup throws, and that failure is logged as a warning instead of stopping the selection.
     */
    private static Log log = LogFactory.getLog(PurInvoiceListDyPlugin.class);


    /**
     * Registers the grid row listener, toolbar and button handlers, and the F7 filters for the
     * four filter fields. isPur is read once here; the supplier F7 reads the settlement orgs
     * chosen when it opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 明细分录
        EntryGrid detailGrid = this.getView().getControl("detail_entryentity");
        // Rows of the detail grid report clicks to this plugin, which is registered as the
        // RowClickEventListener.
        detailGrid.addRowClickListener(this);
        // 开票
        this.addItemClickListeners("tbmain", "toolbarap");
        // The expand and collapse buttons go to click, which passes their own key to setVisiable.
        this.addClickListeners("bacollapse", "barexpand");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // isPur is compared with the string false; a missing parameter or any other value counts
        // as the purchaser side, which leaves the supplier F7 without the business partner
        // restriction.
        Object isPur = customParams.get("isPur");
        BasedataEdit supplier = this.getControl("supplier");
        supplier.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                DynamicObjectCollection settleOrgDyc = (DynamicObjectCollection) getModel().getValue("settleorg");
                Object[] settleOrgIds = DynamicObjectUtil.getMulBaseDataOfId(settleOrgDyc);
                List<Long> supplierList = null;
                // Only on the supplier side is the list narrowed to the current user's business
                // partners; if that lookup throws, supplierList stays null and no id filter is
                // added, so the F7 is limited by settlement org alone.
                if ("false".equals(isPur)) {
                    try {
                        supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
                    } catch (Exception e) {
                        log.warn("该账号不是供应商账号，不需要过滤商务伙伴");
                    }
                }
                // The always-true seed gives the later and() calls a filter to extend; with no
                // settlement org and no supplier list it lets every supplier through.
                QFilter qFilter = QFilter.of("1=1");
                if (settleOrgIds != null && settleOrgIds.length > 0) {
                    List<Long> ctrlPurOrg = new ArrayList<>(8);
                    for (Object o : settleOrgIds) {
                        // Each id is cast to Long, so getMulBaseDataOfId must return Long values
                        // here or the cast fails.
                        ctrlPurOrg.add((Long) o);
                    }
                    // Restricts bd_supplier to the records that
                    // BaseDataServiceHelper.getBaseDataFilter allows for the chosen settlement
                    // orgs.
                    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", ctrlPurOrg, false);
                    qFilter.and(baseDataFilter);
                }
                // An empty partner list is treated like null: no id restriction is added.
                if (CollectionUtils.isNotEmpty(supplierList)) {
                    qFilter.and(new QFilter("id", "in", supplierList));
                }
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The filter is appended to the F7's existing list filters rather than replacing
                // them.
                formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        });

        BasedataEdit rcvOrg = this.getControl("org");
        rcvOrg.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                Set<Long> orgSet = new HashSet<>(8);
                // The org F7 only lists orgs returned for the user's purchase permissions; the set
                // drops duplicate ids before the in filter is built.
                List<Long> orgList = OrgUtil.getUserHasAllPurPermissionOrgs();
                orgSet.addAll(orgList);
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgSet));
            }
        });

        BasedataEdit revOrg = this.getControl("revorg");
        revOrg.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                Set<Long> orgSet = new HashSet<>(8);
                // Same pattern as the org F7, but using the orgs returned for inventory
                // permissions.
                List<Long> orgList = OrgUtil.getUserHasAllInvPermissionOrgs();
                orgSet.addAll(orgList);
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgSet));
            }
        });

        BasedataEdit settleOrg = this.getControl("settleorg");
        settleOrg.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                Set<Long> orgSet = new HashSet<>(8);
                // Same pattern again, with the orgs returned for settlement permissions.
                List<Long> orgList = OrgUtil.getUserHasSettlePermissionOrgs();
                orgSet.addAll(orgList);
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgSet));
            }
        });
    }

    /**
     * Before data is bound, puts the filter panel in its collapsed state: setVisiable hides the
     * optional filter fields and the collapse button and shows the expand button.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setVisiable("bacollapse");
    }

    /**
     * Adds nothing to the default new-data behaviour; the model is created as the platform builds
     * it.
     */
    @Override public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    /**
     * Runs once the empty model exists: hides the configuration entry on the supplier side, where
     * isPur is the string false, and then fills the grid with a first query so the workbench opens
     * already loaded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        IPageCache cache = this.getPageCache();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object isPur = customParams.get("isPur");
        if ("false".equals(isPur)) {
            this.getView().setVisible(false, new String[] {"toconfig"});
        }

        this.query(model, cache);
        
    }

    /**
     * Handles plain buttons; only barexpand and bacollapse are acted on, each passing its own key
     * to setVisiable, and any other key is ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control bt = (Control)evt.getSource();
        String key = bt.getKey();
        switch (key) {
            case "barexpand":
            case "bacollapse":
                this.setVisiable(key);
                break;
            default:
                break;
        }
    }


    /**
     * Reacts after an operation has run. entryKey from the custom parameters names the invoice
     * form to push into and open, falling back to pur_invoice. Only toinvoice is handled: the
     * selected grid rows are checked by validSelectRows and pushed only when every row passes.
     * With no rows selected the check passes, and push2Invoice then reports either the missing
     * configuration or the empty selection.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object entryKeyObj = customParams.get("entryKey");
        String entryKey = "pur_invoice";
        if (entryKeyObj != null) {
            entryKey = entryKeyObj.toString();
        }
        switch (operateKey) {
            // 开票
            case "toinvoice":
                List<DynamicObject> selectRows = this.getSelectRows("detail_entryentity");
                Boolean checkData = this.validSelectRows(selectRows);
                if (checkData) {
                    this.push2Invoice(entryKey, selectRows);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches toolbar items by key. entryKey is derived exactly as in afterDoOperation, with
     * pur_invoice as the fallback, and only topreinvoice uses it, to open a blank bill of that
     * form in a new main tab.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickKey = evt.getItemKey();
        IDataModel model = this.getModel();
        IPageCache cache = this.getPageCache();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object entryKeyObj = customParams.get("entryKey");
        String entryKey = "pur_invoice";
        if (entryKeyObj != null) {
            entryKey = entryKeyObj.toString();
        }
        switch (clickKey) {
            // 新建开票页面
            case "topreinvoice":
                BillShowParameter param = new BillShowParameter();
                param.setFormId(entryKey);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(param);
                break;
            // The configuration list is shown on the parent view, so sendFormAction passes the
            // parent's queued actions to the client with this response.
            case "toconfig":
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("pur_invoice_cfg");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                IFormView parentView = this.getView().getParentView();
                parentView.showForm(listShowParameter);

                this.getView().sendFormAction(parentView);
                break;
            // Refresh and query both rebuild the grid from the current filter fields.
            case "barrefresh":
            case "barquery":
                this.query(model, cache);
                break;
            case "barexpand":
            case "bacollapse":
                this.setVisiable(clickKey);
                break;
            // Reset only restores the filter fields; the grid keeps its rows until the next query.
            case "barreset":
                this.reset();
                break;
            case "tblclose":
                this.close();
                break;
            default:
                break;
        }
    }

    /**
     * Checks each selected row before pushing and collects one message per failing row. Claim rows
     * (de_srctype pur_claim or scp_claim) are checked on tax amounts, all others on quantities, by
     * one rule: the current value may not be zero and must lie on the same side of zero as the
     * available value, no further from zero. The checks are not chained with else, so a later
     * failing check overwrites an earlier message for the same row. Example: available 10 and
     * current 12 fails the second check; available -5 and current -6 fails the third, since 6
     * exceeds 5.
     */
    private Boolean validSelectRows(List<DynamicObject> selectRows) {
        StringBuilder sb = new StringBuilder();
        // index is the 1-based position within the selection, which is the row number shown in the
        // messages; it can differ from the row's position in the grid.
        int index = 1;
        for (DynamicObject dy : selectRows) {
            //可开票数量小于0时，本次开票数量需满足条件：可开票数量<=本次开票数量<0
            //可开票数量大于0时，本次开票数量则需满足条件：0<本次开票数量<=可开票数量
            String srctype = dy.getString("de_srctype");
            String loadKDString = "";
            if ("pur_claim".equals(srctype) || "scp_claim".equals(srctype)) {
                BigDecimal unmatchtaxamount = dy.getBigDecimal("de_unmatchtaxamount");
                BigDecimal curinvoicetaxamount = dy.getBigDecimal("de_curinvoicetaxamount");
                // A zero current amount is reported here; with a positive or negative available
                // amount the range checks below do not fail for zero, so this message stands.
                if (curinvoicetaxamount.compareTo(BigDecimal.ZERO) == 0) {
                    loadKDString = ResManager.loadKDString("第{0}行的“本次开票金额”不能等于0。", "PurInvoiceListDyPlugin_6", "scm-sccore-common", index);
                }
                if (unmatchtaxamount.compareTo(BigDecimal.ZERO) > 0
                        && (curinvoicetaxamount.compareTo(BigDecimal.ZERO) < 0 || curinvoicetaxamount.compareTo(unmatchtaxamount) > 0)) {
                    loadKDString = ResManager.loadKDString("第{0}行的“可开票金额”大于0时，“本次开票金额”须满足条件：0<本次开票金额<=可开票金额。", "PurInvoiceListDyPlugin_7",
                            "scm-sccore-common", index);
                }
                if (unmatchtaxamount.compareTo(BigDecimal.ZERO) < 0
                        && (curinvoicetaxamount.compareTo(BigDecimal.ZERO) > 0 || curinvoicetaxamount.abs().compareTo(unmatchtaxamount.abs()) > 0)) {
                    loadKDString = ResManager.loadKDString("第{0}行的“可开票金额”小于0时，“本次开票金额”须满足条件：可开票金额<=本次开票金额<0。", "PurInvoiceListDyPlugin_8",
                            "scm-sccore-common", index);
                }
            } else {
                BigDecimal unmatchqty = dy.getBigDecimal("de_unmatchqty");
                BigDecimal curinvoiceqty = dy.getBigDecimal("de_curinvoiceqty");
                if (curinvoiceqty.compareTo(BigDecimal.ZERO) == 0) {
                    loadKDString = ResManager.loadKDString("第{0}行：本次开票数量不能等于0。", "PurInvoiceListDyPlugin_3", "scm-sccore-common", index);
                }
                if (unmatchqty.compareTo(BigDecimal.ZERO) > 0
                        && (curinvoiceqty.compareTo(BigDecimal.ZERO) < 0 || curinvoiceqty.compareTo(unmatchqty) > 0)) {
                    loadKDString = ResManager.loadKDString("第{0}行的“可开票数量”大于0时，“本次开票数量”须满足：0<本次开票数量<=可开票数量。", "PurInvoiceListDyPlugin_4",
                            "scm-sccore-common", index);
                }
                if (unmatchqty.compareTo(BigDecimal.ZERO) < 0
                        && (curinvoiceqty.compareTo(BigDecimal.ZERO) > 0 || curinvoiceqty.abs().compareTo(unmatchqty.abs()) > 0)) {
                    loadKDString = ResManager.loadKDString("第{0}行：“可开票数量”小于0时，“本次开票数量”需满足条件：可开票数量<=本次开票数量<0。", "PurInvoiceListDyPlugin_5",
                            "scm-sccore-common", index);
                }
            }
            // Rows that pass leave loadKDString empty and add nothing to the summary.
            if (!StringUtils.isBlank(loadKDString)) {
                sb.append(loadKDString).append(System.lineSeparator());
            }
            index++;
        }

        // Any single failure blocks the whole push; all messages are shown together in one dialog,
        // one per line, and false is returned.
        if (sb.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("开票失败。", "PurInvoiceListDyPlugin_9", "scm-sccore-common"), sb.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Validates a current-invoice quantity or tax amount as soon as the user changes it, with the
     * same ranges as validSelectRows. Here the checks are chained with else if, so only the first
     * failure for a row is shown, and the cell is put back to its previous value. A cleared cell,
     * whose new value is null, is not checked. Unlike validSelectRows, the field that changed
     * decides which check runs, whatever the row's source type.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The entity is read with its entry rows so that each ChangeData row index can be used
        // directly on the detail collection.
        DynamicObject dataEntity = model.getDataEntity(true);
        // 获取关联明细数据
        DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("detail_entryentity");

        ChangeData[] changedDatas = e.getChangeSet();
        switch (property) {
            case "de_curinvoiceqty":
                for (ChangeData changedData : changedDatas) {
                    int rowIndex = changedData.getRowIndex();
                    DynamicObject rowData = entryentitys.get(rowIndex);
                    BigDecimal unmatchqty = rowData.getBigDecimal("de_unmatchqty");
                    Object newValue = changedData.getNewValue();
                    if (newValue != null) {
                        BigDecimal curinvoiceqty = (BigDecimal) newValue;
                        //可开票数量小于0时，本次开票数量需满足条件：可开票数量<=本次开票数量<0
                        //可开票数量大于0时，本次开票数量则需满足条件：0<本次开票数量<=可开票数量

                        if (curinvoiceqty.compareTo(BigDecimal.ZERO) == 0) {
                            // Messages number rows from 1 while the change set counts them from 0,
                            // hence rowIndex + 1.
                            this.getView().showTipNotification(ResManager.loadKDString("第{0}行：本次开票数量不能等于0。",
                                    "PurInvoiceListDyPlugin_3", "scm-sccore-common", rowIndex + 1));
                            // Writing the old value back undoes the edit, so the rejected quantity
                            // does not stay in the row.
                            model.setValue(property, changedData.getOldValue(), rowIndex);
                        } else if (unmatchqty.compareTo(BigDecimal.ZERO) > 0
                                && (curinvoiceqty.compareTo(BigDecimal.ZERO) < 0 || curinvoiceqty.compareTo(unmatchqty) > 0)) {
                            this.getView().showTipNotification(ResManager.loadKDString("第{0}行的“可开票数量”大于0时，“本次开票数量”"
                                    + "须满足：0<本次开票数量<=可开票数量。", "PurInvoiceListDyPlugin_4", "scm-sccore-common", rowIndex + 1));
                            model.setValue(property, changedData.getOldValue(), rowIndex);
                        } else if (unmatchqty.compareTo(BigDecimal.ZERO) < 0
                                && (curinvoiceqty.compareTo(BigDecimal.ZERO) > 0 || curinvoiceqty.abs().compareTo(unmatchqty.abs()) > 0)) {
                            this.getView().showTipNotification(ResManager.loadKDString("第{0}行，可开票数量小于0时，本次开票数量必须小于0且本次"
                                            + "开票数量不能小于可开票数量。", "PurInvoiceListDyPlugin_5",
                                    "scm-sccore-common", rowIndex + 1));
                            model.setValue(property, changedData.getOldValue(), rowIndex);
                        }
                    }
                }
                break;

            // Tax amounts go through the same three checks as quantities, against
            // de_unmatchtaxamount of the changed row. Example: with 500 available, entering 600 is
            // rejected and the previous amount is restored.
            case "de_curinvoicetaxamount":
                for (ChangeData changedData : changedDatas) {
                    int rowIndex = changedData.getRowIndex();
                    DynamicObject rowData = entryentitys.get(rowIndex);
                    BigDecimal unmatchtaxamount = rowData.getBigDecimal("de_unmatchtaxamount");
                    if (changedData.getNewValue() != null) {
                        BigDecimal curinvoicetaxamount = (BigDecimal) changedData.getNewValue();
                        //可开票金额小于0时，本次开票金额需满足条件：可开票金额<=本次开票金额<0
                        //可开票金额大于0时，本次开票金额则需满足条件：0<本次开票金额<=可开票金额
                        if (curinvoicetaxamount.compareTo(BigDecimal.ZERO) == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("第{0}行的“本次开票金额”不能等于0。",
                                    "PurInvoiceListDyPlugin_6", "scm-sccore-common", rowIndex + 1));
                            model.setValue(property, changedData.getOldValue(), rowIndex);
                        } else if (unmatchtaxamount.compareTo(BigDecimal.ZERO) > 0
                                && (curinvoicetaxamount.compareTo(BigDecimal.ZERO) < 0 || curinvoicetaxamount.compareTo(unmatchtaxamount) > 0)) {
                            this.getView().showTipNotification(ResManager.loadKDString("第{0}行的“可开票金额”大于0时，“本次开票金额”须"
                                            + "满足条件：0<本次开票金额<=可开票金额。",
                                    "PurInvoiceListDyPlugin_7", "scm-sccore-common", rowIndex + 1));
                            model.setValue(property, changedData.getOldValue(), rowIndex);
                        } else if (unmatchtaxamount.compareTo(BigDecimal.ZERO) < 0
                                && (curinvoicetaxamount.compareTo(BigDecimal.ZERO) > 0 || curinvoicetaxamount.abs().compareTo(unmatchtaxamount.abs()) > 0)) {
                            this.getView().showTipNotification(ResManager.loadKDString("第{0}行的“可开票金额”小于0时，“本次开票金额”须满足条件：可开票金额<=本次开票金额<0。",
                                    "PurInvoiceListDyPlugin_8", "scm-sccore-common", rowIndex + 1));
                            model.setValue(property, changedData.getOldValue(), rowIndex);
                        }
                    }
                }
                break;
            default:
            break;
        }
    }

    /**
     * 选中行开票
     * @param billKey
     * @param selectRows
     */
    public void push2Invoice(String billKey, List<DynamicObject> selectRows) {
        // The configuration is looked up by the invoiceCfgNumber custom parameter, passed as null
        // when absent; without a configuration nothing is pushed, and this is checked before the
        // selection is examined.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object invoiceCfgNumberObj = customParams.get("invoiceCfgNumber");
        String invoiceCfgNumber = null;
        if (invoiceCfgNumberObj != null) {
            invoiceCfgNumber = invoiceCfgNumberObj.toString();
        }
        PurInvoiceCfg findPurInvoiceCfgs = PurInvoiceCfgUtils.findPurInvoiceCfgs(invoiceCfgNumber);
        if (findPurInvoiceCfgs == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到相关配置，请联系管理员。", "PurInvoiceListDyPlugin_1", "scm-sccore-common"));
            return;
        }

        // 构建下推的数据
        Map<String, Map<Long, Collection<Long>>> pushRowsData = this.buildPushDataBySelectRow(selectRows);
        // 构建好要填充的参数，如开票金额、数量
        Map<String, Map<String, String>> paramMap = this.buildParamBySelectRow(selectRows, billKey);

        // Both maps are keyed by the same source type, de_sourcetype or else de_srctype, so each
        // group's parameters are found by the key of its push data. Every selected row adds a
        // group entry, so the map is empty only for an empty selection.
        if (pushRowsData == null || pushRowsData.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据再开票。", "PurInvoiceListDyPlugin_2", "scm-sccore-common"));
            return;
        }
        // targetBillKey from the configuration is passed to the push as the target entity, while
        // billKey, taken from entryKey, is the form the created bills are opened in afterwards.
        String targetBillKey = findPurInvoiceCfgs.getTargetBill();
        // 单据类型对应下推规则
        Map<String, String> entryBotpRuleMap = findPurInvoiceCfgs.getEntryBotpRuleMap();
        Set<Long> pkIds = new HashSet<>(8);
        StringBuilder errorMsg = new StringBuilder();
        // One push runs per source type, since each type has its own conversion rule in
        // entryBotpRuleMap; a type with no rule passes a null botpNumber to PurAutoPushService.
        // The created bills are requested in the status given by BillStatusEnum.SAVE.
        for (Map.Entry<String, Map<Long, Collection<Long>>> entry : pushRowsData.entrySet()) {
            String sourceEntity = entry.getKey();
            String ruleId = entryBotpRuleMap.get(sourceEntity);
            Map<String, String> param = paramMap.get(sourceEntity);
            Map<String, Object> toStockParamMap = new HashMap<>(8);
            Map<Long, Collection<Long>> pushData = pushRowsData.get(sourceEntity);
            toStockParamMap.put("sourceEntity", sourceEntity);
            toStockParamMap.put("targetEntity", targetBillKey);
            toStockParamMap.put("billKey", billKey);
            toStockParamMap.put("paramMap", param);
            toStockParamMap.put("botpNumber", ruleId);
            toStockParamMap.put("billStatus", BillStatusEnum.SAVE.getVal());
            toStockParamMap.put("pushData", pushData);

            PurAutoPushService service = new PurAutoPushService();
            Map<String, Object> resultMap = service.autoPush(toStockParamMap);
            // A successful push contributes its new bill ids from data; a failed one contributes
            // its message text, appended in push order. A push that returns null adds neither.
            if (resultMap != null) {
                Object successPkIds = resultMap.get("data");
                Object succed = resultMap.get("succed");
                if ((Boolean)succed && successPkIds instanceof Set) {
                    pkIds.addAll((Set<Long>) successPkIds);
                } else {
                    Object errorMsgObj = resultMap.get("message");
                    if (errorMsgObj != null) {
                        errorMsg.append(errorMsgObj.toString());
                    }
                }
            }
        }

        // Errors and successes are not exclusive: the tip for failed groups is shown and bills
        // created by other groups are still opened below.
        if (errorMsg.length() > 0) {
            // 报错信息
            this.getView().showTipNotification(errorMsg.toString());
        }
        // One created bill opens directly in edit mode; several open as a bos_list of billKey
        // filtered to their ids. In both cases sendAction first queues the reload of the
        // workbench. When nothing was created, nothing opens and the grid is not reloaded.
        if (!pkIds.isEmpty() && pkIds.size() == 1) {
            this.sendAction();
            // 打开下推单据界面
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(billKey);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            billShowParameter.setPkId(pkIds.iterator().next());
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        } else if (!pkIds.isEmpty() && pkIds.size() > 1) {
            this.sendAction();
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(billKey);
            listShowParameter.setFormId("bos_list");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", pkIds));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Asks the client to call back at once, asynchronously, under the name loaddata;
     * clientCallBack answers that by rerunning query, so the grid is reloaded after bills have
     * been created.
     */
    private void sendAction() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>(8);
        param.put("name", "loaddata");
        param.put("duration", 0);
        param.put("async", true);
        proxy.addAction("addClientCallBack", param);
    }

    /**
     * Only the loaddata callback queued by sendAction is handled; any other callback name, or an
     * empty one, is ignored.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e){
        super.clientCallBack(e);
        if(Objects.nonNull(e) && !StringUtils.isEmpty(e.getName()) && e.getName().equals("loaddata")){
            this.query(this.getModel(), this.getPageCache());
        }
    }

    /**
     * 构造参数
     */
    private Map<String, Map<String, String>> buildParamBySelectRow(List<DynamicObject> selectRows, String billKey) {
        // Builds, per source type, a flat string map of values for the push, each key suffixed
        // with the row's de_srcentryid. Example: a row with de_srcentryid 1001 and current
        // quantity 4 gives curinvoiceqty_1001 = 4, along with that row's bill key, source bill id,
        // number and date under the same suffix. Zero or null quantities and amounts are left out,
        // and a later row with the same entry id in the same group overwrites the earlier values.
        Map<String, Map<String, String>> paramMap = new HashMap<>(8);
        for (DynamicObject row : selectRows) {
            // The grouping key must match buildPushDataBySelectRow so that push2Invoice can pair
            // the two maps.
            String entryKey = row.getString("de_sourcetype");
            if (StringUtils.isEmpty(entryKey)) {
                entryKey = row.getString("de_srctype");
            }
            Map<String, String> map = paramMap.get(entryKey);
            if (map == null) {
                map = new HashMap<>(8);
            }
            // Keys use de_srcentryid for every row, including check rows, whose push data is keyed
            // by de_sourceentryid instead.
            Long srcentryid = row.getLong("de_srcentryid");
            BigDecimal curinvoicetaxamount = row.getBigDecimal("de_curinvoicetaxamount");
            if (curinvoicetaxamount != null && curinvoicetaxamount.compareTo(BigDecimal.ZERO) != 0) {
                map.put("curinvoicetaxamount_" + srcentryid, String.valueOf(curinvoicetaxamount));
            }
            BigDecimal curinvoiceqty = row.getBigDecimal("de_curinvoiceqty");
            if (curinvoiceqty != null && curinvoiceqty.compareTo(BigDecimal.ZERO) != 0) {
                map.put("curinvoiceqty_" + srcentryid, String.valueOf(curinvoiceqty));
            }
            Long srcbillid = row.getLong("de_srcbillid");
            String srcbillno = row.getString("de_srcbillno");
            Date billdate = row.getDate("de_billdate");
            map.put("curinvoicebillkey_" + srcentryid, billKey);
            map.put("sourcebillkey_" + srcentryid, entryKey);
            map.put("sourcebillid_" + srcentryid, String.valueOf(srcbillid));
            map.put("sourcebillno_" + srcentryid, String.valueOf(srcbillno));
            // Dates use the same yyyy-MM-dd HH:mm:ss pattern as the date filters built in
            // buildQueryParams.
            map.put("sourcebilldate_" + srcentryid, DateUtil.date2str(billdate, "yyyy-MM-dd HH:mm:ss"));
            paramMap.put(entryKey, map);
        }
        return paramMap;
    }

    /**
     * Groups the selected rows into source type, then source bill id, then the set of entry ids to
     * push. Example: rows (A, bill 1, entry 11), (A, bill 1, entry 12) and (B, bill 2, entry 21)
     * give {A: {1: [11, 12]}, B: {2: [21]}}. The sets drop repeated entry ids, so selecting the
     * same source entry twice pushes it once.
     */
    private Map<String, Map<Long, Collection<Long>>> buildPushDataBySelectRow(List<DynamicObject> selectRows) {
        // 构造单据、单据分录的数据
        Map<String, Map<Long, Collection<Long>>> selectEntryBillEntryIds = new HashMap<>(8);
        for (DynamicObject row : selectRows) {
            String entryKey = row.getString("de_sourcetype");
            if (StringUtils.isEmpty(entryKey)) {
                entryKey = row.getString("de_srctype");
            }
            Map<Long, Collection<Long>> map = selectEntryBillEntryIds.get(entryKey);
            if (map == null) {
                map = new HashMap<>(8);
            }
            Long srcentryid = row.getLong("de_srcentryid");
            Long srcbillid = row.getLong("de_srcbillid");
            // 验收单据取其源单的单据与分录
            if ("pur_check".equals(entryKey) || "scp_check".equals(entryKey)) {
                srcbillid = row.getLong("de_sourcebillid");
                srcentryid = row.getLong("de_sourceentryid");
            }
            // Maps are put back after each row, so the first row of a new type or bill creates its
            // entry and later rows extend it.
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
     * 获取选中行对象
     */
    private List<DynamicObject> getSelectRows(String entryKey) {
        // Row objects are taken from the model at the indexes the grid reports as selected, in the
        // order given; no selection gives an empty list.
        EntryGrid grid = this.getControl(entryKey);
        IDataModel model = this.getModel();
        int[] selectedIndexs = grid.getEntryState().getSelectedRows();
        List<DynamicObject> selectedRows = new ArrayList<>(8);
        for (int i = 0; i < selectedIndexs.length; i++) {
            selectedRows.add(model.getEntryRowEntity(entryKey, selectedIndexs[i]));
        }
        return selectedRows;
    }

    /**
     * 界面查询
     * @param model
     * @param cache
     */
    private void query(IDataModel model, IPageCache cache) {
        // Order matters: visibility is set from the configuration, initData fills an empty start
        // date before buildQueryParams reads it, the rows are rebuilt, and updateView then sends
        // the result to the client.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object invoiceCfgNumberObj = customParams.get("invoiceCfgNumber");
        String invoiceCfgNumber = "";
        if (invoiceCfgNumberObj != null) {
            // The number is cached in the page only when the custom parameter exists; without it
            // the empty string goes to setFieldVisible, and allotDynamicData returns early.
            cache.put("invoiceCfgNumber", invoiceCfgNumberObj.toString());
            invoiceCfgNumber = invoiceCfgNumberObj.toString();
        }
        this.setFieldVisible(invoiceCfgNumber);
        this.initData(model);
        this.allotDynamicData();
        this.getView().updateView();
    }

    /**
     * 查询并填充明细分录数据
     */
    private void allotDynamicData() {
        // Reads the side and configuration again from the custom parameters; isPur defaults to
        // true unless the parameter is the string false.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Boolean isPur = true;
        Object isPurObj = customParams.get("isPur");
        if ("false".equals(isPurObj)) {
            isPur = false;
        }

        Object invoiceCfgNumberObj = customParams.get("invoiceCfgNumber");
        String invoiceCfgNumber = "";
        if (invoiceCfgNumberObj != null) {
            invoiceCfgNumber = invoiceCfgNumberObj.toString();
        }
        // Without a configuration number the method returns before clearing, so the grid keeps
        // whatever rows it held.
        if (StringUtils.isBlank(invoiceCfgNumber)) {
            return;
        }
        String jointchanneldata = getJointChannelId();
        // filterParams is passed empty; all filters travel in the map from buildQueryParams,
        // together with the channel id and configuration number.
        Map<String, Map<String, Object>> filterParams = new HashMap<>(2);

        PurInvoiceCfgServiceImpl service = new PurInvoiceCfgServiceImpl(isPur);
        Map<String, Object> buildQueryParams = buildQueryParams();
        DynamicObjectCollection dys = service.getData(filterParams, buildQueryParams, jointchanneldata, invoiceCfgNumber);
        // Rows are cleared before refilling so a query replaces the grid rather than appending to
        // it; an empty result leaves the grid empty.
        this.getModel().deleteEntryData("detail_entryentity");
        if (CollectionUtils.isNotEmpty(dys)) {
            this.buildDynamicData(dys);
        }
    }

    /**
     * 构造动态值
     */
    private void buildDynamicData(DynamicObjectCollection dys) {
        // Copies the service rows into the detail entry in one batch. Only properties that the
        // entry type declares and that appear in the first returned row's key map are copied, so
        // every row is assumed to share the first row's shape; the caller passes at least one row.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        String entryKey = "detail_entryentity";
        List<String> properties = DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
        Map<String, String> keyMap = DynamicObjectUtil.getDynamicObjectKeyMap(dys.get(0));
        int i = 0;
        TableValueSetter ts = new TableValueSetter();
        for (DynamicObject dy : dys) {
            String controlcriterion = "";
            if (dy.containsProperty("de_controlcriterion")) {
                controlcriterion = dy.getString("de_controlcriterion");
            }
            // Writes for a key run in order, so the quantity rules below override the plain copy
            // for de_unmatchqty and de_curinvoiceqty.
            for (String key : properties) {
                if (null != keyMap.get(key)) {
                    ts.set(key, dy.get(key), i);
                }
                // Both quantity columns get the one of the unmatched and current quantities nearer
                // zero. Example: unmatched 10 and current 4 gives 4 in both; unmatched -5 and
                // current -3 gives -3.
                if ("de_unmatchqty".equals(key) || "de_curinvoiceqty".equals(key)) {
                    BigDecimal de_unmatchqty = dy.getBigDecimal("de_unmatchqty");
                    BigDecimal de_curinvoiceqty = dy.getBigDecimal("de_curinvoiceqty");
                    // 取可开票数量与本次开票数量中较小者
                    ts.set(key, de_unmatchqty.signum() < 0 ? de_unmatchqty.max(de_curinvoiceqty) : de_unmatchqty.min(de_curinvoiceqty), i);
                }
                // 控制标准为1时取原始数量
                if (StringUtils.isNotEmpty(controlcriterion) && "1".equals(controlcriterion) &&
                        ("de_unmatchqty".equals(key) || "de_curinvoiceqty".equals(key))) {
                    // Being written last, de_qty_origin replaces the value nearer zero chosen
                    // above for both quantity columns.
                    ts.set(key, dy.get("de_qty_origin"), i);
                }
            }
            // 序号
            ts.set("seq", i + 1, i);
            i++;
        }
        // The batch is created between beginInit and endInit, so the rows are loaded as initial
        // model data in one step rather than as a series of user edits.
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, ts);
        model.endInit();
    }

    /**
     * Collects the filter fields into the map handed to the data service. Multi-select fields
     * become a string of their ids through CommonUtil.objs2str, text fields are added only when
     * not blank after trimming but are stored untrimmed, the buyer goes by primary key, and dates
     * use the yyyy-MM-dd HH:mm:ss pattern. Empty fields are left out, so they do not restrict the
     * query.
     */
    private Map<String, Object> buildQueryParams() {
        Map<String, Object> paramMap = new HashMap<>(8);
        IDataModel model = this.getModel();
        // 供应商
        DynamicObjectCollection supplierscope = (DynamicObjectCollection)model.getValue("supplier");
        if (CollectionUtils.isNotEmpty(supplierscope)) {
            paramMap.put("supplier", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(supplierscope)));
        }
        // 组织
        DynamicObjectCollection orgscope = (DynamicObjectCollection)model.getValue("org");
        if (CollectionUtils.isNotEmpty(orgscope)) {
            paramMap.put("org", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(orgscope)));
        }
        // 收货库存组织
        DynamicObjectCollection revorgscope = (DynamicObjectCollection)model.getValue("revorg");
        if (CollectionUtils.isNotEmpty(revorgscope)) {
            paramMap.put("revorg", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(revorgscope)));
        }
        // 结算组织
        DynamicObjectCollection settleorgscope = (DynamicObjectCollection)model.getValue("settleorg");
        if (CollectionUtils.isNotEmpty(settleorgscope)) {
            paramMap.put("settleorg", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(settleorgscope)));
        }
        Object pcbillno = model.getValue("pcbillno");
        if (null != pcbillno && StringUtils.isNotEmpty(pcbillno.toString().trim())) {
            paramMap.put("pcbillno", pcbillno.toString());
        }
        // 订单单号
        Object pobillno = model.getValue("pobillno");
        if (null != pobillno && StringUtils.isNotEmpty(pobillno.toString().trim())) {
            paramMap.put("pobillno", pobillno.toString());
        }
        // 源单编号
        Object srcbillno = model.getValue("srcbillno");
        if (null != srcbillno && StringUtils.isNotEmpty(srcbillno.toString().trim())) {
            paramMap.put("srcbillno", srcbillno.toString());
        }
        // 采购员
        Object personObj = model.getValue("person");
        if (null != personObj) {
            DynamicObject person = (DynamicObject) personObj;
            paramMap.put("person", person.getPkValue());
        }

        // 单据日期开始
        Object billdatefromObj = model.getValue("billdatefrom");
        if (null != billdatefromObj) {
            Date billdatefrom = (Date) billdatefromObj;
            paramMap.put("billdatefrom", DateUtil.date2str(billdatefrom, "yyyy-MM-dd HH:mm:ss"));
        }
        // 单据日期结束
        Object billdatetoObj = model.getValue("billdateto");
        if (null != billdatetoObj) {
            Date billdateto = (Date) billdatetoObj;
            // The upper bound is the value DateUtil.formatEndDate returns for the chosen date, not
            // the raw field value.
            paramMap.put("billdateto", DateUtil.date2str(DateUtil.formatEndDate(billdateto), "yyyy-MM-dd HH:mm:ss"));
        }
        // 仓库
        DynamicObjectCollection warehousescope = (DynamicObjectCollection)model.getValue("warehouse");
        if (CollectionUtils.isNotEmpty(warehousescope)) {
            paramMap.put("warehouse", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(warehousescope)));
        }
        // 物料分组
        DynamicObjectCollection materialgroupscope = (DynamicObjectCollection)model.getValue("materialgroup");
        if (CollectionUtils.isNotEmpty(materialgroupscope)) {
            paramMap.put("materialgroup", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(materialgroupscope)));
        }

        // 物料名称
        Object materialname = model.getValue("materialname");
        if (null != materialname && StringUtils.isNotEmpty(materialname.toString().trim())) {
            paramMap.put("materialname", materialname.toString());
        }

        // Parameters from the configuration's extension plugins are merged last, so an entry under
        // an entity key overwrites any filter of the same name.
        Map<String, Object> pluginParams = this.getPluginParams(model);
        if (pluginParams != null && !pluginParams.isEmpty()) {
            paramMap.putAll(pluginParams);
        }
        return paramMap;
    }

    /**
     * EntityKey : BillPlugin
     * @param purInvoiceCfg
     */
    private Map<String, IPurInvoiceCfgService> getPlugin(PurInvoiceCfg purInvoiceCfg) {
        // Instantiates, per entity key, the class named in the configuration's entryPluginMap;
        // names whose instance is not an IPurInvoiceCfgService are skipped. New instances are made
        // on every call.
        Map<String, IPurInvoiceCfgService> entryPluginMap = new HashMap<>(8);
        Map<String, String> entryPluginNameMap = purInvoiceCfg.getEntryPluginMap();
        for (Map.Entry<String, String> entry : entryPluginNameMap.entrySet()) {
            String entryKey = entry.getKey();
            String pluginName = entry.getValue();
            Object newInstance = TypesContainer.createInstance(pluginName);
            if (newInstance instanceof IPurInvoiceCfgService) {
                IPurInvoiceCfgService plugin = (IPurInvoiceCfgService) newInstance;
                entryPluginMap.put(entryKey, plugin);
            }
        }
        return entryPluginMap;
    }
    /**
     * 获取扩展字段的值
     * @param model
     */
    private Map<String, Object> getPluginParams(IDataModel model) {
        // Lets each extension plugin turn its own extra form fields into query parameters. For
        // every plugin, the non-null model values of the fields from getExtendParams are passed to
        // getParamsMap, and a non-empty result is stored under the plugin's entity key. Example: a
        // plugin listing f1 and f2 with only f1 filled receives {f1: value}; with neither filled
        // it is not called.
        Map<String, Object> params = new HashMap<>(16);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object invoiceCfgNumberObj = customParams.get("invoiceCfgNumber");
        String invoiceCfgNumber = "";
        if (invoiceCfgNumberObj != null) {
            invoiceCfgNumber = invoiceCfgNumberObj.toString();
        }
        // The configuration is looked up again from the custom parameters, as push2Invoice and
        // setFieldVisible also do.
        PurInvoiceCfg purInvoiceCfg = PurInvoiceCfgUtils.findPurInvoiceCfgs(invoiceCfgNumber);
        Map<String, IPurInvoiceCfgService> entryPluginMaps = this.getPlugin(purInvoiceCfg);
        for (Map.Entry<String, IPurInvoiceCfgService> entry : entryPluginMaps.entrySet()) {
            String entityKey = entry.getKey();
            IPurInvoiceCfgService invoiceWobench = entry.getValue();
            List<String> extendParams = invoiceWobench.getExtendParams();
            if (extendParams != null && !extendParams.isEmpty()) {
                Map<String, Object> filter = new HashMap<>(extendParams.size());
                extendParams.forEach(fieldKey -> {
                    Object value = model.getValue(fieldKey);
                    if (value != null) {
                        filter.put(fieldKey, model.getValue(fieldKey));
                    }
                });
                if (!filter.isEmpty()) {
                    Map<String, Object> entityParams = invoiceWobench.getParamsMap(filter);
                    if (entityParams != null && !entityParams.isEmpty()) {
                        params.put(entityKey, entityParams);
                    }
                }
            }
        }
        return params;
    }

    /**
     * 更新界面显示字段
     * @param invoiceCfgNumber
     */
    private void setFieldVisible(String invoiceCfgNumber) {
        // Collects the field properties of the detail entry from the pur_invoice_listdy form
        // metadata, then lets PurInvoiceCfgUtils.splitFields divide them into shown and hidden
        // fields by the configuration's visibility map. When no configuration is found a null map
        // is passed; when no metadata is found the property list stays empty.
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData("pur_invoice_listdy");
        if (formmeta != null) {
            Map<String, List<ControlAp<?>>> detailEntryControls = PurCheckMappingUtils.getProEntitykey(formmeta, "detail_entryentity");
            PurCheckMappingUtils.getProItemMap(detailEntryControls, fieldProps, new ArrayList<>(8), false, true);
        }
        PurInvoiceCfg findPurInvoiceCfgs = PurInvoiceCfgUtils.findPurInvoiceCfgs(invoiceCfgNumber);
        Map<String, Boolean> entryRowBillVisiableMap = findPurInvoiceCfgs == null ? null : findPurInvoiceCfgs.getEntryRowBillVisiableMap();
        List<String> showFields = new ArrayList<>(8);
        List<String> hiddenFields = new ArrayList<>(8);
        PurInvoiceCfgUtils.splitFields(fieldProps, entryRowBillVisiableMap, showFields, hiddenFields);
        // Each list is applied only when non-empty, so fields in neither list keep their current
        // visibility.
        if (CollectionUtils.isNotEmpty(showFields)) {
            this.getView().setVisible(true,showFields.toArray(new String[0]));
        }
        if (CollectionUtils.isNotEmpty(hiddenFields)) {
            this.getView().setVisible(false,hiddenFields.toArray(new String[0]));
        }
    }

    /**
     * 初始化数据
     * @param model
     */
    private void initData(IDataModel model) {
        // Only an empty start date is filled, with the current date minus three months, so a date
        // chosen by the user survives a refresh; the end date is not set here.
        Object billdatefromObj = model.getValue("billdatefrom");
        if (billdatefromObj == null) {
            Date currDate = new Date();
            model.setValue("billdatefrom", DateUtil.addMonth(currDate, -3));
        }
    }

    /**
     * 关闭当前界面；父界面为开票工作台时关闭父界面
     */
    private void close() {
        // Inside one of the two workbench containers, pur_invoice_wobench or scp_invoice_wobench,
        // the container itself is closed and sendFormAction passes that parent's close action to
        // the client; otherwise, including when there is no parent, only this view closes.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            if ("pur_invoice_wobench".equals(entityId) || "scp_invoice_wobench".equals(entityId)) {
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
     * 设置界面的折叠与展开组件显示与否
     * @param barbtn
     */
    private void setVisiable(String barbtn) {
        // Any key other than bacollapse expands the panel. Collapsing hides the nine optional
        // filter fields; the date range and the pcbillno and pobillno filters are not in the list
        // and stay visible.
        IFormView view = this.getView();
        if ("bacollapse".equals(barbtn)) {
            view.setVisible(false,new String[]{"org","revorg","settleorg","supplier","person","warehouse","materialgroup","materialname","srcbillno"});
            view.setVisible(false,new String[]{"bacollapse"});
            view.setVisible(true,new String[]{"barexpand"});
        } else {
            view.setVisible(true,new String[]{"org","revorg","settleorg","supplier","person","warehouse","materialgroup","materialname","srcbillno"});
            view.setVisible(true,new String[]{"bacollapse"});
            view.setVisible(false,new String[]{"barexpand"});
        }
    }

    /**
     * 重置
     */
    private void reset() {
        // Restores the filter fields to their defaults: bill number filters emptied, start date
        // three months before the time from TimeServiceHelper, end date that time itself, and
        // every org, supplier, buyer, warehouse, material group and material name filter cleared.
        IDataModel model = this.getModel();
        model.setValue("pobillno", "");
        model.setValue("pcbillno", "");
        model.setValue("srcbillno", "");
        // 查询开始日期为当前日期-3个月；查询结束日期默认为当前日期
        Date currDate = TimeServiceHelper.now();
        model.setValue("billdatefrom", DateUtil.addMonth(currDate, -3));
        model.setValue("billdateto", currDate);

        model.setValue("org", null);
        model.setValue("revorg", null);
        model.setValue("settleorg", null);
        model.setValue("supplier", null);
        model.setValue("person", null);
        model.setValue("warehouse", null);
        model.setValue("materialgroup", null);
        model.setValue("materialname", null);
        model.setValue("person", null);
        model.setValue("supplier", null);
    }

    /**
     * The channel id comes from the jointchanneldata custom parameter, or else the default channel
     * from SystemJointChannelHelper, and is returned in its string form for the data service.
     */
    private String getJointChannelId() {
        // 取对应渠道标识
        Object jointchanneldata = this.getView().getFormShowParameter().getCustomParams().get("jointchanneldata");
        if (jointchanneldata == null) {
            jointchanneldata = SystemJointChannelHelper.getDefaultJointChannelId();
        }
        return String.valueOf(jointchanneldata);
    }

    
}
