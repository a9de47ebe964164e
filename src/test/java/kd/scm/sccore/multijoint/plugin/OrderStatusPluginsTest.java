/*
 * Checks that the order-status link plugins turn stored purchase orders into the expected remote
 * call. Setup saves four orders with fixed confirm and logistics statuses, two business types and
 * entry rows. Each test runs a plugin through linked(), which configures it, reads those orders
 * and their linked records, and then hands the result to assembleJointParam. assertCall then
 * compares the returned call target and parameter map. Tests that change the license mode rely on
 * resetMode to put it back after each test.
 */
package kd.scm.sccore.multijoint.plugin;

import static kd.scm.PurchaseData.of;
import static kd.scm.PurchaseData.save;
import static kd.scm.PurchaseData.saveBill;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.HostTestBase;
import kd.scm.PurchaseData;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;

/**
 * The multi-system link framework's part: init the link, read the business records, init the value filter,
 * read the linked records, assemble the call.
 */
public class OrderStatusPluginsTest extends HostTestBase {
    /**
     * Primary keys of the four orders saved in storeOrders, in save order; every call to linked()
     * reads all four.
     */
    private Long[] pks;

    @Before
    public void storeOrders() {
        PurchaseData.declare();
        // The two business types the orders are split between: the asserts expect type "110"
        // orders from the standard plugins and type "150" orders from the om plugins.
        DynamicObject std = save("bd_biztype", "number", "110");
        DynamicObject om = save("bd_biztype", "number", "150");
        // Order 1 is type 110, confirm B, logistics C, with two entries on bill 900. Order 2 is
        // type 150, confirm E, logistics C, with entry 71 on bill 7. Order 3 is type 110, confirm
        // A, logistics B, with entry 8001 on bill 800. Order 4 is type 150, confirm A, logistics
        // B, with entry and bill "0". The ids are saved as strings, but the asserts expect Long
        // values.
        pks = new Long[]{
            (Long) saveBill("pur_order", of("cfmstatus", "B", "logstatus", "C", "businesstype", std),
                    of("poentryid", "9001", "pobillid", "900"), of("poentryid", "9002", "pobillid", "900")).getPkValue(),
            (Long) saveBill("pur_order", of("cfmstatus", "E", "logstatus", "C", "businesstype", om),
                    of("poentryid", "71", "pobillid", "7")).getPkValue(),
            (Long) saveBill("pur_order", of("cfmstatus", "A", "logstatus", "B", "businesstype", std),
                    of("poentryid", "8001", "pobillid", "800")).getPkValue(),
            (Long) saveBill("pur_order", of("cfmstatus", "A", "logstatus", "B", "businesstype", om),
                    of("poentryid", "0", "pobillid", "0")).getPkValue()};
    }

    /**
     * Tests switch the license mode to 2 or 4, so restoring mode 1 here keeps one test's mode from
     * leaking into the next.
     */
    @After
    public void resetMode() {
        LicenseServiceHelper.setModeType(1);
    }

    private List<DynamicObject> linked(AbstractLinkEntityCustomParamPlugin plugin, String options) {
        // A fresh link config is saved on every call, so a plugin reused in one test (as om is) is
        // initialised again each time.
        Object config = save("pbd_entitylinkconfig", "sceneentity", "pur_order", "linkproperty", null).getPkValue();
        plugin.initEntityLinkInfoVar(String.valueOf(config));
        List<DynamicObject> records = plugin.getDynamicObjects(pks);
        Map<String, String> customConfig = new HashMap<>();
        // The value property is always cfmstatus, even in the logistics tests; only the options
        // string varies.
        customConfig.put("valueproperty", "cfmstatus");
        customConfig.put("valueoptions", options);
        plugin.initValuePropertyAndOptionVar(customConfig);
        // The linked records returned here are what assembleJointParam receives.
        return plugin.getRefDynamicObjects(records);
    }

    /**
     * The target is checked as one string, cloudId/appId/serviceName.methodName; for example,
     * "scmc/pm/PmSupColService.upOrderConfirmStatus" means cloud scmc, app pm, service
     * PmSupColService, method upOrderConfirmStatus.
     */
    private static void assertCall(String service, Map<String, Object> params, ScMultiCosmicStdParamArgs args) {
        assertEquals(service, args.getCloudId() + "/" + args.getAppId() + "/" + args.getServiceName() + "."
                + args.getMethodName());
        // This uses Map.equals, so key order never matters, but list values must match element by
        // element.
        assertEquals(params, args.getParamMap());
    }

    /**
     * Builds a map from alternating key and value arguments: ("status", "D") gives {status=D}. An
     * odd count throws ArrayIndexOutOfBoundsException, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void confirmedOrdersAreSentByBusinessType() {
        OrderAutoConfirmStatusForCosmicStdPlugin std = new OrderAutoConfirmStatusForCosmicStdPlugin();
        // Only order 1 is expected here, and its two entries on bill 900 must collapse into a
        // single id.
        assertCall("scmc/pm/PmSupColService.upOrderConfirmStatus", params("status", "D", "ids", Arrays.asList(900L)),
                (ScMultiCosmicStdParamArgs) std.assembleJointParam(linked(std, "B")));

        OrderAutoConfirmStatusForCosmicStdByOmPlugin om = new OrderAutoConfirmStatusForCosmicStdByOmPlugin();
        // Only order 2 is expected, by its bill id 7; order 4, also type 150, with bill "0", must
        // not appear.
        assertCall("scmc/pm/OmPurOrderOpmService.writeBackStatus",
                params("entity", "pm_om_purorderbill", "confirmstatus", "D", "ids", Arrays.asList(7L)),
                (ScMultiCosmicStdParamArgs) om.assembleJointParam(linked(om, "B")));
        // Mode 2 sends the same om plugin to a different service, keyed by entry ids, so order 2
        // now appears as 71 rather than 7.
        LicenseServiceHelper.setModeType(2);
        assertCall("mmc/sfc/SfcSupColService.upOutSendConfirmStatus",
                params("status", "D", "entryids", Arrays.asList(71L)),
                (ScMultiCosmicStdParamArgs) om.assembleJointParam(linked(om, "B")));
        // An empty input list must yield null rather than call arguments.
        assertEquals(null, om.assembleJointParam(Collections.emptyList()));
    }

    @Test
    public void logisticsStatusIsSentToOutsourcingOrders() {
        OrderLogisticsStatusForCosmicStdByOmPlugin om = new OrderLogisticsStatusForCosmicStdByOmPlugin();
        // The entity pair is listed last here, which still matches because map equality ignores
        // order.
        assertCall("scmc/pm/OmPurOrderOpmService.writeBackStatus",
                params("logisticsstatus", "C", "ids", Arrays.asList(7L), "entity", "pm_om_purorderbill"),
                (ScMultiCosmicStdParamArgs) om.assembleJointParam(linked(om, "C")));
        // Mode 4 switches the logistics om plugin to its entry-keyed service, as mode 2 does for
        // confirmation.
        LicenseServiceHelper.setModeType(4);
        assertCall("mmc/sfc/SfcSupColService.upOutSendLogisticsStatus",
                params("status", "C", "entryids", Arrays.asList(71L)),
                (ScMultiCosmicStdParamArgs) om.assembleJointParam(linked(om, "C")));

        // The anonymous subclass with an empty body exercises the abstract class's own behaviour;
        // only order 3, bill 800, is expected.
        AbstractOrderLogisticsStatusForCosmicStdPlugin base = new AbstractOrderLogisticsStatusForCosmicStdPlugin() {
        };
        assertCall("scmc/pm/PmSupColService.upLogisticsStatus",
                params("status", "B", "ids", Arrays.asList(800L)),
                (ScMultiCosmicStdParamArgs) base.assembleJointParam(linked(base, "B")));
    }
}
