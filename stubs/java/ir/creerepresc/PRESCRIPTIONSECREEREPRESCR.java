/** Stand-in (stubs/) for the class generated from the IR "creerepresc" schema: a prescription to
 * create; a JAXB root whose adapted elements go through the project's adapters, so an empty one is
 * dropped. */
package ir.creerepresc;

import com.raltafen.clm.cnam.core.adapter.EXECUTANTSECREEREPRESCRAdapter;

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
public class PRESCRIPTIONSECREEREPRESCR {

    @XmlJavaTypeAdapter(EXECUTANTSECREEREPRESCRAdapter.class)
    private EXECUTANTSECREEREPRESCR executant;
}
