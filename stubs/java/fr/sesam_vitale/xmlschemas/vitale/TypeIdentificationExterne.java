/** Stand-in (stubs/) for a class generated from the SESAM-Vitale "vitale" schema: the printed
 * identification of the card. */
package fr.sesam_vitale.xmlschemas.vitale;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TypeIdentificationExterne {

    private String numSerie;
}
