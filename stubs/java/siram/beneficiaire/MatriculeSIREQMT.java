/** Stand-in (stubs/) for the class generated from the SIRAM "beneficiaire" schema: the insured
 * number of the SIREQMT service. */
package siram.beneficiaire;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MatriculeSIREQMT {

    private String numIdentifiant;
    private String cle;
}
