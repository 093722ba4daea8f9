/** Stand-in (stubs/) for the service endpoint interface generated from a CNAM web service WSDL. */
package standin.cnam;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Action;

/**
 * Stand-in (stubs/) for the service endpoint interface generated from a CNAM web service WSDL:
 * one operation per kind of security the service asks for (see TLSActions).
 */
@WebService(name = "CnamService", targetNamespace = CnamService.NS)
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface CnamService {

    String NS = "urn:standin:cnam";

    /** PS assertion, reused (TLSActions.GET_VERSIONS_REFERENTIEL). */
    @WebMethod
    @Action(input = "urn:aat:4.1.0:GetVersionsReferentiel")
    @WebResult(name = "reponse", targetNamespace = NS)
    String getVersionsReferentiel(@WebParam(name = "demande", targetNamespace = NS) String demande);

    /** New PS and Vitale assertions, Vitale mandatory (TLSActions.HISTORIQUE_REMBOURSEMENT). */
    @WebMethod
    @Action(input = "urn:HR:1.1.0:ConsulterHistorique")
    @WebResult(name = "reponse", targetNamespace = NS)
    String consulterHistorique(@WebParam(name = "demande", targetNamespace = NS) String demande);

    /** PS and Vitale assertions, Vitale optional for the client (TLSActions.INFO_MT). */
    @WebMethod
    @Action(input = "urn:MT:3.0.0:LireMT")
    @WebResult(name = "reponse", targetNamespace = NS)
    String lireMT(@WebParam(name = "demande", targetNamespace = NS) String demande);
}
