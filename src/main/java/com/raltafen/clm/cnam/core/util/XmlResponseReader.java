/*
 * Loads a stored XML response scenario from the classpath or the file system and unmarshals the
 * element under the SOAP body into a given JAXB class. Lookup first tries "examples/<name>.xml"
 * and then the name as given. Each location is tried on the classpath before the file system.
 * JAXBContext instances are cached per target class in a shared concurrent map.
 */
package com.raltafen.clm.cnam.core.util;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class XmlResponseReader {

    private static final ConcurrentHashMap<Class<?>, JAXBContext> JAXB_CONTEXT_CACHE = new ConcurrentHashMap<>();

    private XmlResponseReader() {
    }

    /**
     * Check-then-put is not atomic. Concurrent first calls for one class may each build a context,
     * and the later put replaces the earlier one.
     */
    private static JAXBContext getJAXBContext(Class<?> cls) throws JAXBException {
        JAXBContext jaxbContext = JAXB_CONTEXT_CACHE.get(cls);
        if (jaxbContext == null) {
            jaxbContext = JAXBContext.newInstance(cls);
            JAXB_CONTEXT_CACHE.put(cls, jaxbContext);
        }
        return jaxbContext;
    }

    /**
     * Lecture d'un fichier XML (scenario de reponse) et deserialisation dans une classe JAXB.
     *
     * @param responseName nom du fichier de réponse
     * @param responseClass classe du DTO a remplir
     * @param <T> Type du DTO de réponse
     * @return Un DTO de réponse de type T.
     * @throws Exception Si le document XML a un problème
     */
    public static <T> T readResponse(String responseName, Class<T> responseClass) throws Exception {
        XMLStreamReader xmlReader = null;

        try (InputStream responseStream = getResponseStream(responseName)) {
            xmlReader = createSecureXMLInputFactory().createXMLStreamReader(responseStream);

            // Each nextTag moves to the next start element, skipping whitespace and comments. The
            // third call must land on the scenario element, so the file needs envelope, body and
            // scenario as its first three start tags.
            xmlReader.nextTag(); // -> soap
            xmlReader.nextTag(); // -> body
            xmlReader.nextTag(); // -> SCENARIO

            Unmarshaller jaxbUnmarshaller = getJAXBContext(responseClass).createUnmarshaller();
            // This unmarshal overload binds the current element to responseClass whatever its
            // element name is.
            JAXBElement<T> response = jaxbUnmarshaller.unmarshal(xmlReader, responseClass); // NOSONAR

            return response.getValue();
        } finally {
            // The stream is closed by try-with-resources, and the reader is closed separately
            // here. It is still null if the factory or reader creation failed.
            StreamClosingUtil.closeQuietly(xmlReader);
        }
    }

    private static XMLInputFactory createSecureXMLInputFactory() {
        final XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        // External entities and DTD processing are turned off before any input is read.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        return inputFactory;
    }

    private static InputStream getResponseStream(String responseName)
            throws FileNotFoundException {
        try {
            // For example, "foo" is tried as "examples/foo.xml" first. Only FileNotFoundException
            // triggers the fallback to the raw name.
            return getStream(String.join("", "examples/", responseName, ".xml"));
        } catch (FileNotFoundException e) {
            return getStream(responseName);
        }
    }

    private static InputStream getStream(String fileName)
            throws FileNotFoundException {
        InputStream io =
                XmlResponseReader.class.getClassLoader().getResourceAsStream(fileName);
        if (io == null) {
            // A missing classpath resource falls back to a path relative to the working directory.
            // FileNotFoundException propagates when neither location exists.
            io = new FileInputStream(fileName);
        }
        return io;
    }

}
