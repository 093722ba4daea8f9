/** Stand-in (stubs/) for the class generated from the SIRAM "ctxbam" v2 schema: the factory methods
 * the project calls. */
package siram.bam.ctxbam.v2;

public class ObjectFactory {

    public Couverture createCouverture() {
        return new Couverture();
    }

    public Assure createAssure() {
        return new Assure();
    }

    public NIR createNIR() {
        return new NIR();
    }

    public Beneficiaire createBeneficiaire() {
        return new Beneficiaire();
    }

    public NIRCertifie createNIRCertifie() {
        return new NIRCertifie();
    }
}
