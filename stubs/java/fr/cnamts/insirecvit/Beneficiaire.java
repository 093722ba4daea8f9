/** Stand-in (stubs/) for the class generated from the CNAM "INSiRecVit" schema: a beneficiary found
 * by the identity service, as BAMV2ContextFactory reads it. */
package fr.cnamts.insirecvit;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Beneficiaire {

    private Matricule matriculeOD;
    private Matricule matriculeIndividu;
    private String dateNaissance;
    private String rangNaissance;

    @Getter
    @Setter
    public static class Matricule {
        private String numIdentifiant;
    }
}
