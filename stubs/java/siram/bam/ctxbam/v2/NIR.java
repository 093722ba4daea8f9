/** Stand-in (stubs/) for the class generated from the SIRAM "ctxbam" v2 schema: a NIR. */
package siram.bam.ctxbam.v2;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NIR {

    private String num;
    private String cle;
}
