/** Stand-in (stubs/) for the class generated from the SIRAM "ctxbam" schema: the beneficiary. */
package siram.bam.ctxbam;

import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Beneficiaire {

    private NIRCertifie nir;
    private String dateNai;
    private BigInteger rang;
    private String porteur;
}
