// Stand-in for the "prepack" library's XML mapper, written with JAXB.
package com.ericsson.cms.prepack.common.util;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

public final class JaxbMapper {

    private JaxbMapper() {
    }

    /** Binds the XML to the type, whatever its root element's name; anything that is not XML throws. */
    public static <T> T fromXml(String xml, Class<T> type) throws JAXBException {
        return JAXBContext.newInstance(type).createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(xml)), type).getValue();
    }
}
