/** Stand-in (stubs/) for the class generated from the SIRAM "beneficiaire" schema: the insured
 * number of the SEREQALD service. */
package siram.beneficiaire;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MatriculeSEREQALD {

    private String numIdentifiant;
    private String cle;
}
