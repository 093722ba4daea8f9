/** Stand-in (stubs/) for a class generated from the SESAM-Vitale "vitale" schema: the beneficiary
 * identity (keys beneficiaire.identite.*); a JAXB root whose nomDetaille goes through the project's
 * adapter, so an empty one is dropped. The NIRcertifie accessors keep the schema's case: the bean
 * property is "NIRcertifie". */
package fr.sesam_vitale.xmlschemas.vitale;

import com.raltafen.clm.cnam.core.adapter.TypeNomDetailleAdapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlRootElement(name = "identite")
@XmlAccessorType(XmlAccessType.FIELD)
public class TypeIdentite {

    private DateNaissance dateNaissance;
    @XmlJavaTypeAdapter(TypeNomDetailleAdapter.class)
    private TypeNomDetaille nomDetaille;
    private TypeNIRcertifie NIRcertifie;

    @Getter
    @Setter
    public static class DateNaissance {
        private String value;
        private String rang;
    }
}
