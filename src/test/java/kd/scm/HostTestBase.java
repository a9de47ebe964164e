package kd.scm;

import org.junit.Before;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Each test starts on an empty host stand-in: no records, no declared entities, no parameters.
 */
public abstract class HostTestBase {
    @Before
    public void resetHost() {
        MemoryStore.clear();
        EntityMetadataCache.clear();
        SystemParamServiceHelper.clear();
    }
}
