/*
 * Gives every test class that extends it a JUnit @Before hook that empties all host registries, so
 * records, metadata and registrations from one test never reach the next.
 */
package kd.scm;

import org.junit.Before;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormView;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Each test starts on an empty host stand-in: no records, declared entities, parameters, rules,
 * links, services, locks, forms or permissions.
 */
public abstract class HostTestBase {
    @Before
    public void resetHost() {
        // JUnit 4 runs superclass @Before methods before a subclass's own, so a subclass's setup
        // always starts from this cleared state. Any further host registry that a test fills needs
        // its clear call added here.
        MemoryStore.clear();
        EntityMetadataCache.clear();
        SystemParamServiceHelper.clear();
        ConvertMetaServiceHelper.clear();
        BFTrackerServiceHelper.clear();
        DispatchServiceHelper.clear();
        AttachmentServiceHelper.clear();
        DataMutex.clear();
        FormMetadataCache.clear();
        FormView.clearPages();
        PermissionServiceHelper.clear();
    }
}
