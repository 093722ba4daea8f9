/** Stand-in (stubs/) for a class generated from the SESAM-Vitale "vitale" schema: the detailed
 * names of the beneficiary. */
package fr.sesam_vitale.xmlschemas.vitale;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TypeNomDetaille {

    private String nomUsage;
    private String nomUsuel;
    private String nomFamille;
    private String prenom;
}
