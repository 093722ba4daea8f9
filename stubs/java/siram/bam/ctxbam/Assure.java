/** Stand-in (stubs/) for the class generated from the SIRAM "ctxbam" schema: the insured. */
package siram.bam.ctxbam;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Assure {

    private NIR id;
}
