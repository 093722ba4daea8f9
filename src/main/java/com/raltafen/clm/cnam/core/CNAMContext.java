/*
 * Holds the per-session state of a CNAM exchange: a string parameter map keyed by CNAMParameters
 * paths, the CPS card, PS and Vitale assertions, the CNAM token and date, certificate data, the
 * SSL context and timing traces. CNAMContextHolder.currentContext hands out one instance per HTTP
 * session, or a single shared one. Callers fill it through the setters and the live parameter map.
 * The create methods turn that map into card data objects through CNAMObjectFactory, which
 * rewrites some Vitale entries in place, so those entries change after createDonneesVitale.
 * validationECarteVitale is the only synchronized member.
 */
package com.raltafen.clm.cnam.core;

import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.remote.AssertionType;
import com.raltafen.clm.security.resip.DaemonConfig;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import fr.sesam_vitale.xmlschemas.cps.TypeDonneesCPS;
import fr.sesam_vitale.xmlschemas.vitale.TypeDonneesVitale;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.w3c.dom.Node;

public class CNAMContext {

    /**
     * getParameters hands out this map itself, and it is passed as is to the factory. clear
     * empties only this map; every other field keeps its value.
     */
    private final Map<String, String> parameters = new HashMap<>();

    private CPSCard cpsSessionInfo;

    /**
     * Holds one SAML assertion per AssertionType. getPsAssertions returns this map itself, so
     * callers add to it directly.
     */
    private final Map<AssertionType, SAMLData> psAssertions = new HashMap<>();

    private String assertionVitaleNum;

    private String assertionVitaleIssuer;

    private GregorianCalendar assertionVitaleDate;

    private Node assertionVitale;

    private String errorCode;

    private boolean readFacturation = false;

    private String logIn;

    private String logOut;

    private String cnamToken;

    private Date cnamDate;

    private String certificate;

    private String certificatePassword;

    private SSLContext sslContext;

    /**
     * Durées mesurées par TracesUtil, dans l'ordre des appels : "libellé : n ms".
     */
    private final List<String> traces = new ArrayList<>();

    /**
     * The pattern has no zone or offset, so response dates are read in the JVM default time zone.
     * The format is not thread-safe, so validationECarteVitale, its only user, is synchronized.
     */
    private SimpleDateFormat sdfECarteVitale = new SimpleDateFormat(("yyyy-MM-dd'T'HH:mm:ss"));

    public void clear() {
        parameters.clear();
    }

    public TypeDonneesVitale createDonneesVitale() {
        // Inside this very map, the factory pads the serial number, recomputes the porteur flag
        // and cuts the birth rank before mapping. For example, a serial number "123" reads
        // "000000000123" afterwards.
        return CNAMObjectFactory.INSTANCE.createVitale(parameters);
    }

    public TypeDonneesCPS createDonneesCPS() {
        return CNAMObjectFactory.INSTANCE.createDonneesCPS(parameters);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public CPSCard getCpsSessionInfo() {
        return cpsSessionInfo;
    }

    public void setCpsSessionInfo(CPSCard cpsSessionInfo) {
        this.cpsSessionInfo = cpsSessionInfo;
    }

    public Node getAssertionVitale() {
        return assertionVitale;
    }

    public void setAssertionVitale(Node assertionVitaleNode) {
        assertionVitale = assertionVitaleNode;
    }

    public String getAssertionVitaleNum() {
        return assertionVitaleNum;
    }

    public void setAssertionVitaleNum(String assertionVitaleNum) {
        this.assertionVitaleNum = assertionVitaleNum;
    }

    public String getAssertionVitaleIssuer() {
        return assertionVitaleIssuer;
    }

    public void setAssertionVitaleIssuer(String assertionVitaleIssuer) {
        this.assertionVitaleIssuer = assertionVitaleIssuer;
    }

    public GregorianCalendar getAssertionVitaleDate() {
        return assertionVitaleDate;
    }

    public void setAssertionVitaleDate(GregorianCalendar assertionVitaleDate) {
        this.assertionVitaleDate = assertionVitaleDate;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isReadFacturation() {
        return readFacturation;
    }

    public void setReadFacturation(boolean readFacturation) {
        this.readFacturation = readFacturation;
    }

    public Map<AssertionType, SAMLData> getPsAssertions() {
        return psAssertions;
    }

    public String getLogIn() {
        return logIn;
    }

    public void setLogIn(String logIn) {
        this.logIn = logIn;
    }

    public String getLogOut() {
        return logOut;
    }

    public void setLogOut(String logOut) {
        this.logOut = logOut;
    }

    public CLMSecurityContext getSecurityContext() {
        // Nothing is stored here: each call goes to the static CLMSecurityContext.get(), so the
        // result is the same whichever context instance is used.
        return CLMSecurityContext.get();
    }

    /**
     * Configuration du démon RESIP lue dans les paramètres resip.*.
     */
    public DaemonConfig getDaemonConfig() {
        // Builds a fresh config on each call. A missing resip key leaves the matching field null.
        DaemonConfig daemonConfig = new DaemonConfig();
        daemonConfig.setDaemonId(parameters.get(CNAMParameters.RESIP_DAEMON_ID));
        daemonConfig.setServerUrl(parameters.get(CNAMParameters.RESIP_SERVER_URL));
        daemonConfig.setConfigDir(parameters.get(CNAMParameters.RESIP_CONFIG_DIR));
        return daemonConfig;
    }

    /**
     * Identifiant national du PS : cnam.client.ps, sinon celui du porteur de la CPS.
     */
    public String getPsIdNat() {
        String idNat = parameters.get(CNAMParameters.CNAM_CLIENT_PS);
        // isNotBlank makes an empty or all-space cnam.client.ps fall back to the CPS national
        // identifier, which may itself be null.
        return StringUtils.isNotBlank(idNat) ? idNat : parameters.get(CNAMParameters.CPS_IDENTIFIANT_NATIONAL_VALUE);
    }

    public String getCnamToken() {
        return cnamToken;
    }

    public void setCnamToken(String cnamToken) {
        this.cnamToken = cnamToken;
    }

    public Date getCnamDate() {
        return cnamDate;
    }

    public void setCnamDate(Date cnamDate) {
        this.cnamDate = cnamDate;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getCertificatePassword() {
        return certificatePassword;
    }

    public void setCertificatePassword(String certificatePassword) {
        this.certificatePassword = certificatePassword;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public void addTrace(String label, long millis) {
        // For example, addTrace("lecture", 42) appends "lecture : 42 ms".
        traces.add(label + " : " + millis + " ms");
    }

    public List<String> getTraces() {
        // Returns the list itself, not a copy, so it keeps growing for the life of the context;
        // nothing here empties it, not even clear.
        return traces;
    }

    /**
     * Checks the map given as argument, not this context's own parameters. A missing or empty date
     * passes, and so does a date later than now.
     */
    public synchronized void validationECarteVitale(Map<String, String> parameters) throws CNAMCoreException {
        try {
            String dateReponseECarteVitale = parameters.get(CNAMParameters.ECARTE_VITALE_DATE_REPONSE);
            // Si une date de réponse est renseignée alors on interdit les dates de + de 30 min
            if (StringUtils.isNotEmpty(dateReponseECarteVitale)) {
                DateTime now = new DateTime();
                DateTime date = new DateTime(sdfECarteVitale.parse(dateReponseECarteVitale));
                // Rejects dates more than 30 minutes old. With now at 10:31 the limit is 10:01, so
                // a response dated 10:00 throws ECV_000 while one dated 10:05 passes.
                if (date.isBefore(now.minusMinutes(30))) {
                    throw new CNAMCoreException("ECV_000", "Contexte E-Carte Vitale expiré");
                }
            }
        } catch (ParseException e) {
            // Uses the same ECV_000 code as expiry but a distinct message; the ParseException is
            // not kept as cause.
            throw new CNAMCoreException("ECV_000", "Impossible de lire le contexte E-Carte Vitale");
        }
    }
}
