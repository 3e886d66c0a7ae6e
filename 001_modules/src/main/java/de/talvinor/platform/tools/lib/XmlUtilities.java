/*
 * XML helpers shared by the tools: a DocumentBuilderFactory with secure processing on and no
 * access to external DTDs or schemas; callers add their own DOCTYPE and entity settings.
 */
package de.talvinor.platform.tools.lib;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class XmlUtilities {

    private XmlUtilities() {
    }

    /**
     * Creates a factory that processes securely and reads no external DTD or schema.
     *
     * @return the new factory
     * @throws ParserConfigurationException if secure processing is not supported
     */
    public static DocumentBuilderFactory newSecureInstance() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return factory;
    }
}
