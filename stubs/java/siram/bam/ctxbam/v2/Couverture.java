/** Stand-in (stubs/) for the class generated from the SIRAM "ctxbam" v2 schema: the coverage. */
package siram.bam.ctxbam.v2;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Couverture {

    private String grandRegime;
    private String organisme;
    private String codeCentre;
    private Assure ASSURE;
    private Beneficiaire BENEFICIAIRE;
}
