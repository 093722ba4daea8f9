/** Stand-in (stubs/) for a class generated from the SESAM-Vitale "vitale" schema: the card itself
 * (keys carte.*); a JAXB root whose identification elements go through the project's adapters, so
 * an empty one is dropped. */
package fr.sesam_vitale.xmlschemas.vitale;

import com.raltafen.clm.cnam.core.adapter.TypeIdentificationExterneAdapter;
import com.raltafen.clm.cnam.core.adapter.TypeIdentificationInterneAdapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlRootElement(name = "carte")
@XmlAccessorType(XmlAccessType.FIELD)
public class TypeSupportCarte {

    @XmlJavaTypeAdapter(TypeIdentificationExterneAdapter.class)
    private TypeIdentificationExterne identificationExterne;
    @XmlJavaTypeAdapter(TypeIdentificationInterneAdapter.class)
    private TypeIdentificationInterne identificationInterne;
    private TypeNature nature;
}
