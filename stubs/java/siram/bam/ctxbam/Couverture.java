/** Stand-in (stubs/) for the class generated from the SIRAM "ctxbam" schema: the coverage. */
package siram.bam.ctxbam;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Couverture {

    private String grandRegime;
    private String organisme;
    private String codeCentre;
    private Assure assure;
    private Beneficiaire beneficiaire;
}
