/** Stand-in (stubs/) for the class generated from the SIRAM "ctxbam" schema: a certified NIR. */
package siram.bam.ctxbam;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NIRCertifie {

    private String num;
    private String cle;
    private XMLGregorianCalendar dateCertification;
}
