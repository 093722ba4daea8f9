/** Stand-in (stubs/) for the class generated from the IR "conseprescr" schema: a consulted
 * prescription. */
package ir.conseprescr;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PRESCRIPTIONSECONSEPRESCR {

    private String identifiant;
    private String dateCreation;
}
