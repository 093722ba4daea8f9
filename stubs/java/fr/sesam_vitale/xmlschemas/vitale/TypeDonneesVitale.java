/** Stand-in (stubs/) for a class generated from the SESAM-Vitale "vitale" schema: the Vitale card
 * data (keys carte.*, beneficiaire.*, contratAMO.*). */
package fr.sesam_vitale.xmlschemas.vitale;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TypeDonneesVitale {

    private TypeSupportCarte carte;
    private TypeBeneficiaire beneficiaire;
    private ContratAMO contratAMO;

    /** Keys contratAMO.organismeAMO.* and contratAMO.matriculeAssure.*. */
    @Getter
    @Setter
    public static class ContratAMO {
        private OrganismeAMO organismeAMO;
        private Matricule matriculeAssure;
    }

    @Getter
    @Setter
    public static class OrganismeAMO {
        private String codeCaisse;
        private String codeCentre;
        private String codeRegime;
    }

    @Getter
    @Setter
    public static class Matricule {
        private String value;
        private String cle;
    }
}
