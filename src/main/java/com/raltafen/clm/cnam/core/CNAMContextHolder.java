package com.raltafen.clm.cnam.core;

import com.raltafen.clm.cryptolib.model.Situation;
import com.raltafen.clm.security.CLMSecurityContext;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

/**
 * Fournit le contexte CNAM courant, stocké en session HTTP ou partagé selon le mode
 */
public class CNAMContextHolder {

    /**
     * Shared instance used when httpClient is false, created on the first call.
     */
    private static CNAMContext cnamContext;

    /**
     * Holds the request's session per thread; it is read only in HTTP mode.
     */
    private static ThreadLocal<HttpSession> clientHttpContexts = new ThreadLocal<>();

    private static boolean httpClient;

    private final Map<String, String> sessionParameters = new HashMap<>();

    private final Map<String, String> initParameters = new HashMap<>();

    private final Map<String, Situation> structuresById = new HashMap<>();

    private final Map<String, Situation> structuresByIdFacturation = new HashMap<>();

    private Element assertionPS;

    private Element assertionVitale;

    public static void setThreadLocalHttpSession(HttpSession session) {
        // Null removes the entry, so a pooled thread keeps no session from an earlier request.
        if (session == null) {
            clientHttpContexts.remove();
        }
        else {
            clientHttpContexts.set(session);
        }
    }

    /**
     * In HTTP mode the context is a session attribute named after the CNAMContext class, created
     * on first access. A session must be set for this thread first.
     */
    public static CNAMContext currentContext() {
        if (httpClient) {
            HttpSession session = clientHttpContexts.get();
            CNAMContext context = (CNAMContext) session.getAttribute(CNAMContext.class.getName());
            if (context == null) {
                context = new CNAMContext();
                session.setAttribute(CNAMContext.class.getName(), context);
            }
            return context;
        }
        else {
            if (cnamContext == null) {
                cnamContext = new CNAMContext();
            }
            return cnamContext;
        }
    }

    /**
     * Contexte de sécurité du contexte CNAM courant.
     */
    public static CLMSecurityContext currentSecurityContext() {
        return currentContext().getSecurityContext();
    }

    public void setHttpClient(boolean httpClient) {
        // The flag is static, so this instance setter switches the mode for all callers and
        // threads.
        CNAMContextHolder.httpClient = httpClient;
    }

    public void clearSession() {
        sessionParameters.clear();
    }

    /**
     * Renvoie le Map contenant les paramètres de session
     * 
     * @return les paramètres de session
     */
    public Map<String, String> getSessionParameters() {
        return sessionParameters;
    }

    /**
     * Renvoie le Map contenant les paramètres d'initialisation
     * 
     * @return les paramètres d'initialisation
     */
    public Map<String, String> getInitParameters() {
        return initParameters;
    }

    /**
     * Renvoie les structures
     * 
     * @return les structures indexées par identifiant
     */
    public Map<String, Situation> getStructuresById() {
        return structuresById;
    }

    /**
     * Renvoie les structures indexées par identifiant de facturation
     * 
     * @return les structures indexées par identifiant de facturation
     */
    public Map<String, Situation> getStructuresByIdFacturation() {
        return structuresByIdFacturation;
    }

    public Element getAssertionPS() {
        return assertionPS;
    }

    public void setAssertionPS(Element assertionPSElement) {
        this.assertionPS = assertionPSElement;
    }

    public Element getAssertionVitale() {
        return assertionVitale;
    }

    public void setAssertionVitale(Element assertionVitale) {
        this.assertionVitale = assertionVitale;
    }

}
