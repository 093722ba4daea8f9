/*
 * Builds the Apache CXF LoggingFeature used for message logging, with pretty-printed output and no
 * practical size limit. When logging is enabled, it also masks the Authorization header and routes
 * log events through a CxfLogEventSender. That sender carries a chain of filters: a whitespace
 * filter, a CDATA filter, then XmlTagLogFilter instances. Each tag filter is built from a list of
 * enclosing tag names and a list of inner tag names. The constants below hold inner tag names that
 * several of these filters share.
 */
package com.raltafen.clm.cnam.core.util;

import com.raltafen.regulatory.anonymization.CxfLogEventSender;
import com.raltafen.regulatory.anonymization.filter.CDATALogFilter;
import com.raltafen.regulatory.anonymization.filter.WhiteSpaceLogFilter;
import com.raltafen.regulatory.anonymization.filter.XmlTagLogFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.cxf.ext.logging.LoggingFeature;

public class LoggingFeatureBuilder {

    /**
     * Inner tag names reused across more than one XmlTagLogFilter, so one spelling serves every
     * filter that lists them.
     */
    public static final String PRENOM = "Prenom";
    public static final String DATE_NAISSANCE = "DateNaissance";
    public static final String DATE_NAI = "DateNai";
    public static final String NUM = "Num";
    public static final String NOM_NAISSANCE = "NomNaissance";
    public static final String CLE = "Cle";
    public static final String NOM_FAMILLE = "NomFamille";

    /**
     * Private so that the class is only used through its static build method.
     */
    private LoggingFeatureBuilder() {
    }

    public static LoggingFeature build(boolean enableLogs) {
        final LoggingFeature feature = new LoggingFeature();
        feature.setPrettyLogging(true);
        // Integer.MAX_VALUE lets logged messages of any realistic length pass without being cut at
        // the feature's default limit.
        feature.setLimit(Integer.MAX_VALUE);
        // For a primitive argument, isNotFalse is simply enableLogs. When it is false, the feature
        // still logs with the settings above, but keeps CXF's default sender and header handling.
        if (BooleanUtils.isNotFalse(enableLogs)) {
            // CXF masks the values of the headers named here in logged output. Set.of yields an
            // immutable one-element set.
            feature.setSensitiveProtocolHeaderNames(Set.of("Authorization"));
            feature.setSender(prepareFilter());
        }
        return feature;
    }

    private static CxfLogEventSender prepareFilter() {
        // Filters are chained in the order written. Tag names are matched as exact strings, so the
        // Beneficiaire filter lists both "Nir" and "NIR". For example, BENEFICIAIRE pairs with
        // DateNai, Num and Cle.
        return new CxfLogEventSender()
                .withFilter(new WhiteSpaceLogFilter())
                .withFilter(new CDATALogFilter())
                .withFilter(new XmlTagLogFilter(Collections.singletonList("identite"),
                        Arrays.asList("NIRcertifie", "dateNaissance")))
                .withFilter(new XmlTagLogFilter(Arrays.asList("RECSANSVITALE", "RECVITALE"),
                        Arrays.asList(NOM_NAISSANCE, PRENOM, DATE_NAISSANCE)))
                .withFilter(new XmlTagLogFilter(Arrays.asList("TIQ", "TraitsIdentiteIndividu"),
                        Arrays.asList(NOM_NAISSANCE, "ListePrenom", DATE_NAISSANCE, "Sexe")))
                .withFilter(new XmlTagLogFilter(Arrays.asList("ASSURE", "NIRcertifie", "NIRassure"),
                        Arrays.asList(NUM, CLE)))
                .withFilter(new XmlTagLogFilter(Collections.singletonList("BENEFICIAIRE"),
                        Arrays.asList(DATE_NAI, NUM, CLE)))
                .withFilter(new XmlTagLogFilter(Collections.singletonList("BeneficiaireDeSoins"),
                        Arrays.asList(NUM, CLE, "DatedeNaissance", "NomdeFamille", PRENOM, "Adresseligne1", "Adresseligne2",
                                "Adresseligne3", "Adresseligne4", "Adresseligne5", "Adresseligne6")))
                .withFilter(new XmlTagLogFilter(Collections.singletonList("Subject"),
                        Collections.singletonList("NameID")))
                .withFilter(new XmlTagLogFilter(Arrays.asList("MatriculeIndividu", "MatriculeOD", "IdIndividu"),
                        Arrays.asList("NumIdentifiant", CLE)))
                .withFilter(new XmlTagLogFilter(Collections.singletonList("contratAMO"),
                        Collections.singletonList("matriculeAssure")))
                .withFilter(new XmlTagLogFilter(Collections.singletonList("Assure"),
                        Arrays.asList("NIR", NOM_FAMILLE, PRENOM, DATE_NAI)))
                .withFilter(new XmlTagLogFilter(Collections.singletonList("Beneficiaire"),
                        Arrays.asList("Nir", "NomBeneficiaire", "PrenomBeneficiaire", DATE_NAISSANCE, "NIR", NOM_FAMILLE,
                                PRENOM, DATE_NAI)))
                .withFilter(new XmlTagLogFilter(Collections.singletonList("Employeur"),
                        Arrays.asList("RaisonSociale", "Ligne", "Numero", DATE_NAI)))
                .withFilter(new XmlTagLogFilter(Collections.singletonList("PATIENT"),
                        Arrays.asList("Nom", PRENOM)));
    }
}
