/** Stand-in (stubs/) for the class generated from the SIRAM "ctxbam" schema: the BAM context (keys
 * contexteBAM.*, mapped without the "contexteBAM." prefix). */
package siram.bam.ctxbam;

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
    private Couverture couverture;
}
