/*
 * Tests versionChange, which gives a listed service the version of the requested site, and
 * uniqueNameChange, which maps a Dubbo-style unique name back to a consumed service's name.
 * versionChange works on the metadata in place, so changed() reads the outcome through
 * getUniqueName. metadata() sets no version, and the unchanged names carry 1.0.0.
 */
package com.taobao.hsf2dubbo.configuration;

import com.taobao.hsf.model.ApplicationModelFactory;
import com.taobao.hsf.model.ConsumerServiceModel;
import com.taobao.hsf.model.metadata.ServiceMetadata;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class VersionChangeConfigurationTest {

    private static ServiceMetadata metadata(String interfaceName, String group) {
        ServiceMetadata metadata = new ServiceMetadata();
        metadata.setInterfaceName(interfaceName);
        metadata.setGroup(group);
        return metadata;
    }

    /**
     * Returns the unique name as interface:version, e.g. com.foo.SiteService:1.0.0_us when the us
     * site applies.
     */
    private static String changed(ServiceMetadata metadata, String site) {
        VersionChangeConfiguration.versionChange(metadata, site);
        return metadata.getUniqueName();
    }

    @Test
    public void listedServiceOfTheSiteGetsTheSiteVersion() {
        // Only the pairing of com.foo.SiteService, group HSF and site us gets the _us suffix; site
        // eu, group other or another interface each leave the version as it was.
        assertEquals("com.foo.SiteService:1.0.0_us", changed(metadata("com.foo.SiteService", "HSF"), "us"));
        assertEquals("com.foo.SiteService:1.0.0", changed(metadata("com.foo.SiteService", "HSF"), "eu"));
        assertEquals("com.foo.SiteService:1.0.0", changed(metadata("com.foo.SiteService", "other"), "us"));
        assertEquals("com.foo.OtherService:1.0.0", changed(metadata("com.foo.OtherService", "HSF"), "us"));
        // entries that lack a group or a site match no service
        assertEquals("com.foo.AnyGroup:1.0.0", changed(metadata("com.foo.AnyGroup", "HSF"), "us"));
        assertEquals("com.foo.NoSite:1.0.0", changed(metadata("com.foo.NoSite", "HSF"), "us"));
    }

    @Test
    public void listedServiceNeedsASite() {
        try {
            // A listed service with an empty site is expected to fail with an
            // IllegalArgumentException whose message carries HSF-0036.
            VersionChangeConfiguration.versionChange(metadata("com.foo.SiteService", "HSF"), "");
            fail("no site was taken");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("HSF-0036"));
        }
    }

    @Test
    public void dubboUniqueNameMapsBackToTheConsumedService() {
        ServiceMetadata consumed = metadata("com.foo.SiteService", "HSF");
        consumed.setVersion("1.0.0_us");
        // The consumed service is registered in the current application with version 1.0.0_us,
        // which is what uniqueNameChange is expected to find.
        ApplicationModelFactory.getCurrentApplication().addConsumedService(new ConsumerServiceModel(consumed));

        // Both the group-prefixed form HSF/... and the bare form map to the consumed name, while a
        // name with no matching consumed service comes back unchanged.
        assertEquals("com.foo.SiteService:1.0.0_us", VersionChangeConfiguration.uniqueNameChange("HSF/com.foo.SiteService:1.0.0_us"));
        assertEquals("com.foo.SiteService:1.0.0_us", VersionChangeConfiguration.uniqueNameChange("com.foo.SiteService:1.0.0_us"));
        assertEquals("HSF/com.foo.Unknown:1.0.0", VersionChangeConfiguration.uniqueNameChange("HSF/com.foo.Unknown:1.0.0"));
    }
}
