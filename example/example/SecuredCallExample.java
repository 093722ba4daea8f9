package example;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.ExceptionHandler;
import com.raltafen.clm.cnam.core.impl.AbstractCNAMService;
import com.raltafen.clm.cnam.core.impl.CNAMFactoryImpl;
import com.raltafen.clm.cnam.core.impl.TLSActions;

import java.util.Map;
import java.util.function.Function;

import standin.cnam.CnamService;
import standin.cnam.CnamServiceStandIn;

/**
 * The library's example: a minimal agent, created through the library's Spring context, calls the
 * CNAM web service stand-in in a STANDARD card session with the card reader stand-in.
 */
public class SecuredCallExample {

    /**
     * The agent's exception: ExceptionHandler builds it through its (String) constructor.
     */
    public static class AgentException extends CNAMException {

        private static final long serialVersionUID = 1L;

        public AgentException(String message) {
            super(message);
        }

        public AgentException(String errorCode, String message) {
            super(errorCode, message);
        }
    }

    /**
     * A minimal agent: proxy, initService, check, then the operation; any failure goes through
     * ExceptionHandler.
     */
    public static class Agent extends AbstractCNAMService {

        public String call(String url, TLSActions action, Function<CnamService, String> operation) throws AgentException {
            CNAMContext context = CNAMContextHolder.currentContext();
            try {
                CnamService port = (CnamService) getServiceFactory(CnamService.class, url).create();
                initService(port, context, url);
                check(context, true, action);
                return operation.apply(port);
            } catch (Exception e) {
                new ExceptionHandler<>(AgentException.class, context, "CNAM_CORE_000").handleException(e);
                return null;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        try (CnamServiceStandIn service = CnamServiceStandIn.start()) {
            Agent agent = CNAMFactoryImpl.getApplicationContext().getAutowireCapableBeanFactory().createBean(Agent.class);

            // The test CPS card and the test Vitale card of stubs/resources/card-reader.properties
            Map<String, String> parameters = CNAMContextHolder.currentContext().getParameters();
            parameters.put("cps.access.mode", "STANDARD");
            parameters.put("cnam.client.ps", "899700000001");
            parameters.put("cps.pin.code", "1234");
            parameters.put("identifiant.facturation", "123456789");
            parameters.put("carte.identificationExterne.numSerie", "12345678");
            parameters.put("carte.nature", "T");
            parameters.put("mica.enabled", "true");

            System.out.println("PS : " + agent.call(service.url(), TLSActions.GET_VERSIONS_REFERENTIEL,
                    port -> port.getVersionsReferentiel("versions")));
            System.out.println("PS et Vitale : " + agent.call(service.url(), TLSActions.HISTORIQUE_REMBOURSEMENT,
                    port -> port.consulterHistorique("historique")));

            // Without a Vitale serial the client sends no Vitale assertion: the service refuses
            parameters.remove("carte.identificationExterne.numSerie");
            try {
                agent.call(service.url(), TLSActions.INFO_MT, port -> port.lireMT("mt"));
            } catch (AgentException e) {
                System.out.println("Faute : code " + e.getErrorCode() + ", détail " + e.getDetailCode() + " - "
                        + e.getDetailLabel());
            }
            CNAMContextHolder.currentContext().getTraces().forEach(trace -> System.out.println("Trace : " + trace));
        }
    }
}
