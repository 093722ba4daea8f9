/** Stand-in (stubs/) for a class generated from the SESAM-Vitale "cps" schema: the factory method
 * the project calls. */
package fr.sesam_vitale.xmlschemas.cps;

public class ObjectFactory {

    public TypeDonneesCPS createTypeDonneesCPS() {
        return new TypeDonneesCPS();
    }
}
