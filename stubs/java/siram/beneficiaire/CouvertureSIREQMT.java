/** Stand-in (stubs/) for the class generated from the SIRAM "beneficiaire" schema: the coverage of
 * the SIREQMT service. */
package siram.beneficiaire;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CouvertureSIREQMT {

    private String codeRegime;
    private String codeCaisse;
    private String codeCentre;
}
