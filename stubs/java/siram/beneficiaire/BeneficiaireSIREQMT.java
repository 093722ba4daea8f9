/** Stand-in (stubs/) for the class generated from the SIRAM "beneficiaire" schema: a beneficiary of
 * the SIREQMT service; a JAXB root whose adapted elements go through the project's adapters, so an
 * empty one is dropped. */
package siram.beneficiaire;

import com.raltafen.clm.cnam.core.adapter.CouvertureSIREQMTAdapter;
import com.raltafen.clm.cnam.core.adapter.MatriculeSIREQMTAdapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BeneficiaireSIREQMT {

    @XmlJavaTypeAdapter(MatriculeSIREQMTAdapter.class)
    private MatriculeSIREQMT matricule;

    @XmlJavaTypeAdapter(CouvertureSIREQMTAdapter.class)
    private CouvertureSIREQMT couverture;
}
