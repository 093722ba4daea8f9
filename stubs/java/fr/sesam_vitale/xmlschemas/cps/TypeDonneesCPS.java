/** Stand-in (stubs/) for a class generated from the SESAM-Vitale "cps" schema: the CPS card data
 * (keys porteur.*). */
package fr.sesam_vitale.xmlschemas.cps;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TypeDonneesCPS {

    private String niveau;
    private Porteur porteur;

    @Getter
    @Setter
    public static class Porteur {
        private CaracteristiquesNationales caracteristiquesNationales;
        private SituationExercice situationExercice;
        private String nomMarital;
        private String nomPatronymique;
        private String prenomUsuel;
    }

    @Getter
    @Setter
    public static class CaracteristiquesNationales {
        private Identifiant identifiantNational;
        private String nomExercice;
        private String typeCarte;
    }

    @Getter
    @Setter
    public static class SituationExercice {
        private SituationFacturation situationFacturation;
    }

    @Getter
    @Setter
    public static class SituationFacturation {
        private Identifiant identifiantFacturation;
    }

    /** An identifier with its key; the national one also has a type. */
    @Getter
    @Setter
    public static class Identifiant {
        private String value;
        private String cle;
        private String type;
    }
}
