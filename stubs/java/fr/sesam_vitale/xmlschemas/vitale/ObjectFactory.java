/** Stand-in (stubs/) for a class generated from the SESAM-Vitale "vitale" schema: the factory
 * methods the project calls. */
package fr.sesam_vitale.xmlschemas.vitale;

public class ObjectFactory {

    public TypeDonneesVitale createTypeDonneesVitale() {
        return new TypeDonneesVitale();
    }

    public TypeSupportCarte createTypeSupportCarte() {
        return new TypeSupportCarte();
    }
}
