/** Stand-in (stubs/) for a class generated from the SESAM-Vitale "vitale" schema: the chip
 * identification of the card. */
package fr.sesam_vitale.xmlschemas.vitale;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TypeIdentificationInterne {

    private String numSerie;
}
