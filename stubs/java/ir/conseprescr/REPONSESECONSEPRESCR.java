/** Stand-in (stubs/) for the class generated from the IR "conseprescr" schema: the answer of a
 * prescription consultation; a JAXB root whose adapted elements go through the project's adapters,
 * so an empty one is dropped. */
package ir.conseprescr;

import com.raltafen.clm.cnam.core.adapter.PRESCRIPTIONSECONSEPRESCRAdapter;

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
public class REPONSESECONSEPRESCR {

    @XmlJavaTypeAdapter(PRESCRIPTIONSECONSEPRESCRAdapter.class)
    private PRESCRIPTIONSECONSEPRESCR prescription;
}
