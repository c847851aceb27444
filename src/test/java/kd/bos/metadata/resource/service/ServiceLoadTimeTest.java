/*
 * Checks that the service's load time stays 0 through a map lookup with a null isv list, is set to
 * the current time by the first single-text lookup, is published to the distributed cache region
 * KD_MetaResource under "{cluster}.serviceLoadTime" as a decimal string, and is left unchanged by
 * a later lookup.
 */
package kd.bos.metadata.resource.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;

import kd.bos.cache.CacheFactory;

/**
 * A class of its own: the load time is static and set once per JVM.
 */
public class ServiceLoadTimeTest {

    @Test
    public void firstLookupSetsAndPublishesLoadTime() {
        // The cluster name forms the prefix of the published cache key, so it must be set before
        // the first lookup.
        System.setProperty("clusterName", "testcluster");
        MetaResourceService service = MetaResourceService.getService("MetaResourceService");
        Locale zhCN = new Locale("zh", "CN");
        service.getResource("form", zhCN, null);
        // The null isv list does not set the load time.
        assertEquals(0, service.getServiceLoadTime());

        long before = System.currentTimeMillis();
        service.getResource("form", "title", zhCN, Collections.singletonList("acme"));
        long loadTime = service.getServiceLoadTime();
        assertTrue(loadTime >= before);
        assertEquals(String.valueOf(loadTime), CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("KD_MetaResource", null).get("testcluster.serviceLoadTime"));

        service.getResource("form", zhCN, Collections.singletonList("acme"));
        // A later lookup leaves the load time as the first text lookup set it.
        assertEquals(loadTime, service.getServiceLoadTime());
    }
}
