/** Stand-in (stubs/) for the class generated from the SIRAM "ctxbam" schema: a NIR. */
package siram.bam.ctxbam;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NIR {

    private String num;
    private String cle;
}
