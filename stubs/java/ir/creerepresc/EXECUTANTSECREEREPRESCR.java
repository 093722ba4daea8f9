/** Stand-in (stubs/) for the class generated from the IR "creerepresc" schema: the executant of a
 * prescription to create. */
package ir.creerepresc;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EXECUTANTSECREEREPRESCR {

    private String identifiant;
    private String nom;
}
