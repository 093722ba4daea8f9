/** Stand-in (stubs/) for a class generated from the SESAM-Vitale "vitale" schema: the certified NIR
 * of the beneficiary. */
package fr.sesam_vitale.xmlschemas.vitale;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TypeNIRcertifie {

    private String value;
    private String cle;
    private XMLGregorianCalendar dateCertification;
}
