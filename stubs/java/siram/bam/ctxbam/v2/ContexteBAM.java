/** Stand-in (stubs/) for the class generated from the SIRAM "ctxbam" v2 schema: the BAM context
 * (keys contexteBAM.*, mapped without the "contexteBAM." prefix). The upper-case accessors give the
 * bean properties "COUVERTURE", "ASSURE" and "BENEFICIAIRE" (keys contexteBAM.COUVERTURE.*). */
package siram.bam.ctxbam.v2;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ContexteBAM {

    private String id;
    private String nature;
    private String version;
    private String emetteur;
    private XMLGregorianCalendar temps;
    private Couverture COUVERTURE;
}
