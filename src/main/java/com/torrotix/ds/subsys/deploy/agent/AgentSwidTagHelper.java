/*
 * Builds the text and file name of an ISO 19770-2 software identification (SWID) tag for an agent.
 * generateSwidtagText picks one of five XML templates from the agent's license type and z/OS flag,
 * and picks vendor values from the server flags in SystemConfiguration. It passes these to
 * stampOutTemplate, which fills each @TOKEN@ placeholder. generateSwidTagFilename derives the
 * matching file name from the same inputs, and both methods return an empty string for license
 * types NONE and RDT.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.Locale;

public class AgentSwidTagHelper {

    static final String AUTHORIZED_SWIDTAG_TEMPLATE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<SoftwareIdentity name=\"@VENDOR_PRODUCT_NAME@ Managed Virtual Server\" tagId=\"@VENDOR_TAG_PREFIX@-b5f9f0b71ebc448486fc443ac2e776da-@VERSION@\" version=\"@VERSION@\" versionScheme=\"multipartnumeric\" xml:lang=\"en\" xmlns=\"http://standards.iso.org/iso/19770/-2/2015/schema.xsd\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://standards.iso.org/iso/19770/-2/2015-current/schema.xsd schema.xsd\">\n" +
        "    <Meta persistentId=\"b5f9f0b71ebc448486fc443ac2e776da\"/>\n" +
        "    <Meta generator=\"@META_GENERATOR@\"/>\n" +
        "@ADDITIONAL_META@" +
        "    <Entity name=\"@ENTITY_NAME@\" regid=\"@VENDOR_TAG_PREFIX@\" role=\"licensor tagCreator softwareCreator\"/>\n" +
        "</SoftwareIdentity>";

    static final String AUTHORIZED_ZOS_SWIDTAG_TEMPLATE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<SoftwareIdentity name=\"@VENDOR_PRODUCT_NAME@ Managed Virtual Server (z/OS)\" tagId=\"@VENDOR_TAG_PREFIX@-ab3fdc0d04354313b0e5c54d4322882e-@VERSION@\" version=\"@VERSION@\" versionScheme=\"multipartnumeric\" xml:lang=\"en\" xmlns=\"http://standards.iso.org/iso/19770/-2/2015/schema.xsd\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://standards.iso.org/iso/19770/-2/2015-current/schema.xsd schema.xsd\">\n" +
        "    <Meta persistentId=\"ab3fdc0d04354313b0e5c54d4322882e\"/>\n" +
        "    <Meta generator=\"@META_GENERATOR@\"/>\n" +
        "@ADDITIONAL_META@" +
        "    <Entity name=\"@ENTITY_NAME@\" regid=\"@VENDOR_TAG_PREFIX@\" role=\"licensor tagCreator softwareCreator\"/>\n" +
        "</SoftwareIdentity>";

    static final String FLOATING_SWIDTAG_TEMPLATE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<SoftwareIdentity name=\"@VENDOR_PRODUCT_NAME@ Agent\" tagId=\"@VENDOR_TAG_PREFIX@-cc5ce31ade3e48bda3f6472c86b6bb98-@VERSION@\" version=\"@VERSION@\" versionScheme=\"multipartnumeric\" xml:lang=\"en\" xmlns=\"http://standards.iso.org/iso/19770/-2/2015/schema.xsd\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://standards.iso.org/iso/19770/-2/2015-current/schema.xsd schema.xsd\">\n" +
        "    <Meta persistentId=\"cc5ce31ade3e48bda3f6472c86b6bb98\"/>\n" +
        "    <Meta generator=\"@META_GENERATOR@\"/>\n" +
        "@ADDITIONAL_META@" +
        "    <Entity name=\"@ENTITY_NAME@\" regid=\"@VENDOR_TAG_PREFIX@\" role=\"licensor tagCreator softwareCreator\"/>\n" +
        "</SoftwareIdentity>";

    static final String FLOATING_ZOS_SWIDTAG_TEMPLATE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<SoftwareIdentity name=\"@VENDOR_PRODUCT_NAME@ z/OS Agent\" tagId=\"@VENDOR_TAG_PREFIX@-19cc2a490a0a4142b26e8efc46bbe9c0-@VERSION@\" version=\"@VERSION@\" versionScheme=\"multipartnumeric\" xml:lang=\"en\" xmlns=\"http://standards.iso.org/iso/19770/-2/2015/schema.xsd\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://standards.iso.org/iso/19770/-2/2015-current/schema.xsd schema.xsd\">\n" +
        "    <Meta persistentId=\"19cc2a490a0a4142b26e8efc46bbe9c0\"/>\n" +
        "    <Meta generator=\"@META_GENERATOR@\"/>\n" +
        "@ADDITIONAL_META@" +
        "    <Entity name=\"@ENTITY_NAME@\" regid=\"@VENDOR_TAG_PREFIX@\" role=\"licensor tagCreator softwareCreator\"/>\n" +
        "</SoftwareIdentity>";

    static final String PVU_SWIDTAG_TEMPLATE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<SoftwareIdentity name=\"@VENDOR_PRODUCT_NAME@ - Managed Node\" tagId=\"@VENDOR_TAG_PREFIX@-5eadb7a848fd4e5f9cc1419f5b8b303a-@VERSION@\" version=\"@VERSION@\" versionScheme=\"multipartnumeric\" xml:lang=\"en\" xmlns=\"http://standards.iso.org/iso/19770/-2/2015/schema.xsd\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://standards.iso.org/iso/19770/-2/2015-current/schema.xsd schema.xsd\">\n" +
        "    <Meta persistentId=\"5eadb7a848fd4e5f9cc1419f5b8b303a\"/>\n" +
        "    <Meta generator=\"@META_GENERATOR@\"/>\n" +
        "@ADDITIONAL_META@" +
        "    <Entity name=\"@ENTITY_NAME@\" regid=\"@VENDOR_TAG_PREFIX@\" role=\"licensor tagCreator softwareCreator\"/>\n" +
        "</SoftwareIdentity>";

    static final String LEGACY_PRODUCT_NAME_HCL    = "Acme Release";
    static final String LEGACY_PRODUCT_NAME_IBM    = "Globex Rollout Manager";
    static final String LEGACY_PRODUCT_FAMILY_HCL  = "Acme Delivery Suite";
    static final String HCL_URL                    = "acme.example";
    static final String HCL_GENERATOR              = "Acme ISO SWID TAG 0.1";
    static final String HCL_ADDITIONAL_META        = "    <Meta componentonly=\"true\"/>\n" +
                                                     "    <Meta product=\"" + LEGACY_PRODUCT_NAME_HCL + "\"/>\n" +
                                                     "    <Meta productFamily=\"" + LEGACY_PRODUCT_FAMILY_HCL + "\"/>\n";
    static final String IBM_URL                    = "globex.example";
    static final String IBM_GENERATOR              = "4-1-20210113";
    static final String IBM_ADDITIONAL_META        = "";

    private final String ENTITY_NAME_TOKEN          = "@ENTITY_NAME@";
    private final String VENDOR_PRODUCT_NAME_TOKEN  = "@VENDOR_PRODUCT_NAME@";
    private final String VENDOR_URL_TOKEN           = "@VENDOR_TAG_PREFIX@";
    private final String VERSION_TOKEN              = "@VERSION@";
    private final String ADDITIONAL_META_TOKEN      = "@ADDITIONAL_META@";
    private final String META_GENERATOR_TOKEN       = "@META_GENERATOR@";

    /**
     * Returns the stamped tag, or an empty string for a null or "dev" agent version or for a NONE
     * or RDT license type. The version checks run before the switch, so an agent with a null
     * version returns an empty string even if its license type is null. After those checks, a null
     * license type makes the switch throw NullPointerException.
     */
    public String generateSwidtagText(Agent agent) {
        boolean isZos = agent.isZOSAgent();
        UCDAgentLicenseType licenseType = agent.getLicenseType();

        //Check agent version, filter out dev version for swid tag
        if(agent.getAgentVersion() == null) {
            return "";
        }

        if(agent.getAgentVersion().equals("dev")) {
            return "";
        }

        String swidTagText;
        // AUTHORIZED and HCL_AUTHORIZED share templates, and PVU uses one template whatever the
        // z/OS flag. Any other enum constant reaches default and throws.
        switch (licenseType) {
            case AUTHORIZED:
            case HCL_AUTHORIZED:
                if (isZos) {
                    swidTagText = AUTHORIZED_ZOS_SWIDTAG_TEMPLATE;
                }
                else {
                    swidTagText = AUTHORIZED_SWIDTAG_TEMPLATE;
                }
                break;
            case FLOATING:
                if (isZos) {
                    swidTagText = FLOATING_ZOS_SWIDTAG_TEMPLATE;
                }
                else {
                    swidTagText = FLOATING_SWIDTAG_TEMPLATE;
                }
                break;
            case PVU:
                swidTagText = PVU_SWIDTAG_TEMPLATE;
                break;
            case NONE:
            case RDT:
                return "";
            default:
                throw new TranslatableException("Agent license type not recognized");
        }

        // The product name follows isHCLServer() through getLegacyProductName. The URL, generator
        // and extra meta keep these defaults unless isIBMServer() is true, so each group of values
        // follows its own flag.
        String entityName = SystemConfiguration.getInstance().getVendorName();
        String vendorProductName = getLegacyProductName();
        String vendorUrl = HCL_URL;
        String metaGenerator = HCL_GENERATOR;
        String additionalMeta = HCL_ADDITIONAL_META;

        if (SystemConfiguration.getInstance().isIBMServer()) {
            vendorUrl = IBM_URL;
            metaGenerator = IBM_GENERATOR;
            additionalMeta = IBM_ADDITIONAL_META;
        }

        // The stamped version comes from getModVersion, not from the getAgentVersion value checked
        // above.
        String modVersion = agent.getModVersion();
        return stampOutTemplate(swidTagText, entityName, vendorProductName, modVersion, vendorUrl, metaGenerator, additionalMeta);
    }

    /**
     * Runs six replaceAll calls in a fixed order, upper-casing the entity name with Locale.US so
     * the default locale's casing rules cannot change it. replaceAll reads each value as a regex
     * replacement string, so a $ or backslash in a value is treated as a group reference or
     * escape. The extra meta goes in last, so any @…@ token inside it would stay as is. Every
     * template holds every token, so a null value throws NullPointerException.
     */
    protected String stampOutTemplate(String templateString, String entityName, String vendorProductName, String version, String vendorUrl, String metaGenerator, String additionalMeta) {
        return templateString.
                replaceAll(ENTITY_NAME_TOKEN, entityName.toUpperCase(Locale.US)).
                replaceAll(VENDOR_PRODUCT_NAME_TOKEN, vendorProductName).
                replaceAll(VERSION_TOKEN, version).
                replaceAll(VENDOR_URL_TOKEN, vendorUrl).
                replaceAll(META_GENERATOR_TOKEN, metaGenerator).
                replaceAll(ADDITIONAL_META_TOKEN, additionalMeta);
    }

    /**
     * Returns an empty string for NONE and RDT. Unlike generateSwidtagText it does not check the
     * version, so a null mod version shows up as "null" in the name.
     */
    public String generateSwidTagFilename(Agent agent) {
        UCDAgentLicenseType licenseType = agent.getLicenseType();
        if(licenseType == UCDAgentLicenseType.NONE
                || licenseType == UCDAgentLicenseType.RDT) {
            return "";
        }
        String version = agent.getModVersion();
        String zos = "";

        if(agent.isZOSAgent()) {
            zos = "zOS_";
        }
        // The name takes the form url_product_[zOS_]Agent-version.swidtag, with each space in the
        // product name replaced by an underscore. A z/OS agent with mod version 7.2 gets a name
        // ending in "_zOS_Agent-7.2.swidtag".
        return String.format("%s_%s_%sAgent-%s.swidtag", getVendorUrl(), getLegacyProductName().replaceAll(" ","_"), zos, version);
    }

    /**
     * Chooses by isHCLServer(), whereas the URL inside the tag text is chosen by isIBMServer().
     */
    public String getVendorUrl() {
        if (SystemConfiguration.getInstance().isHCLServer()) {
            return HCL_URL;
        }
        return IBM_URL;
    }

    /**
     * Makes the same isHCLServer() choice as getVendorUrl, for the product name used in both the
     * tag text and the file name.
     */
    private String getLegacyProductName() {
        if (SystemConfiguration.getInstance().isHCLServer()) {
            return LEGACY_PRODUCT_NAME_HCL;
        }
        return LEGACY_PRODUCT_NAME_IBM;
    }
}
