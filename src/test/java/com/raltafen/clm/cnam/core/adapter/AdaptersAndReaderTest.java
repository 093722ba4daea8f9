/*
 * Checks that the JAXB type adapters on the Vitale and prescription types leave out an element
 * whose String fields are all blank, and write it once one field is filled. Adapted fields are
 * found by reflection, so each adapted field of the six holder types is covered. It also checks
 * that XmlResponseReader reads a named response into its JAXB type, and that it fails on an
 * unknown name.
 */
package com.raltafen.clm.cnam.core.adapter;

import static org.junit.jupiter.api.Assertions.*;

import com.raltafen.clm.cnam.core.util.XmlResponseReader;

import fr.sesam_vitale.xmlschemas.vitale.TypeIdentite;
import fr.sesam_vitale.xmlschemas.vitale.TypeSupportCarte;

import ir.conseprescr.REPONSESECONSEPRESCR;
import ir.creerepresc.PRESCRIPTIONSECREEREPRESCR;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import siram.beneficiaire.BeneficiaireSEREQALD;
import siram.beneficiaire.BeneficiaireSIREQMT;

class AdaptersAndReaderTest {

    /**
     * A fresh JAXBContext is built for each holder's own class, so the output shows only how that
     * holder marshals.
     */
    private static String marshal(Object holder) throws Exception {
        StringWriter out = new StringWriter();
        JAXBContext.newInstance(holder.getClass()).createMarshaller().marshal(holder, out);
        return out.toString();
    }

    /** Its String fields blank but the last one, set to the text. */
    private static Object filled(Class<?> type, String text) throws Exception {
        // The value type needs a no-argument constructor, and which String field counts as last
        // follows the order getDeclaredFields returns.
        Object value = type.getDeclaredConstructor().newInstance();
        Field last = null;
        for (Field field : type.getDeclaredFields()) {
            if (field.getType() == String.class) {
                last = field;
                field.setAccessible(true);
                field.set(value, " ");
            }
        }
        last.set(value, text);
        return value;
    }

    @Test
    void adaptersDropBlankElementsAndKeepFilledOnes() throws Exception {
        List<Class<?>> adapters = new ArrayList<>();
        for (Class<?> holderType : List.of(TypeSupportCarte.class, TypeIdentite.class, BeneficiaireSIREQMT.class,
                BeneficiaireSEREQALD.class, PRESCRIPTIONSECREEREPRESCR.class, REPONSESECONSEPRESCR.class)) {
            for (Field field : holderType.getDeclaredFields()) {
                XmlJavaTypeAdapter adapted = field.getAnnotation(XmlJavaTypeAdapter.class);
                if (adapted == null) {
                    continue;
                }
                adapters.add(adapted.value());
                Object holder = holderType.getDeclaredConstructor().newInstance();
                field.setAccessible(true);
                String element = "<" + field.getName() + ">";
                // With every String field blank the adapter must drop the element, so its opening
                // tag never appears.
                field.set(holder, filled(field.getType(), " "));
                assertFalse(marshal(holder).contains(element), element);
                field.set(holder, filled(field.getType(), "X1"));
                // With X1 in one field the element is written with a child element that holds X1.
                assertTrue(marshal(holder).contains(element + "<"), element);
                assertTrue(marshal(holder).contains(">X1<"), element);
            }
        }
        // The six types use eight different adapter classes between them, so a lost annotation
        // changes this count.
        assertEquals(8, adapters.stream().distinct().count());
    }

    @Test
    void scenarioResponseIsReadFromTheExamplesFolder() throws Exception {
        // The scenario response must read back its prescription identifiant and creation date as
        // plain strings.
        REPONSESECONSEPRESCR response = XmlResponseReader.readResponse("scenario", REPONSESECONSEPRESCR.class);
        assertEquals("P-1", response.getPrescription().getIdentifiant());
        assertEquals("2024-05-02", response.getPrescription().getDateCreation());
        // An unknown name must fail with FileNotFoundException rather than return null.
        assertThrows(java.io.FileNotFoundException.class,
                () -> XmlResponseReader.readResponse("missing", REPONSESECONSEPRESCR.class));
    }
}
