/** Stand-in (stubs/) for the class generated from the SIRAM "ctxlps" schema: the LPS context (keys
 * contexteLPS.lps.*, contexteLPS.LPS.* and contexteLPS.editeur.*, mapped without the "contexteLPS."
 * prefix). The upper-case LPS / IDAM accessors give the bean properties "LPS" and "IDAM". */
package siram.lps.ctxlps;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ContexteLPS {

    private String id;
    private String version;
    private String emetteur;
    private XMLGregorianCalendar temps;
    private Lps lps;
    private LpsV2 LPS;
    private Editeur editeur;

    // Written out: Lombok compares accessor names ignoring case, so it would make only one pair.
    public Lps getLps() {
        return lps;
    }

    public void setLps(Lps value) {
        this.lps = value;
    }

    public LpsV2 getLPS() {
        return LPS;
    }

    public void setLPS(LpsV2 value) {
        this.LPS = value;
    }

    @Getter
    @Setter
    public static class Lps {
        private String id;
        private String instance;
        private String version;
        private String nom;
        private String versionCommerciale;
        private Idam idam;
    }

    @Getter
    @Setter
    public static class LpsV2 {
        private String id;
        private String instance;
        private String version;
        private String nom;
        private String versionCommerciale;
        private Idam IDAM;
    }

    /** The authorisation: its value and its R attribute. */
    @Getter
    @Setter
    public static class Idam {
        private String value;
        private String r;
    }

    @Getter
    @Setter
    public static class Editeur {
        private String nom;
    }
}
