/** Stand-in (stubs/) for a class generated from the SESAM-Vitale "vitale" schema: the beneficiary
 * (keys beneficiaire.*). */
package fr.sesam_vitale.xmlschemas.vitale;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TypeBeneficiaire {

    private String porteur;
    private TypeIdentite identite;
}
