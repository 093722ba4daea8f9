/** Stand-in (stubs/) for the class generated from the SIRAM "ctxbam" v2 schema: a certified NIR. */
package siram.bam.ctxbam.v2;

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
