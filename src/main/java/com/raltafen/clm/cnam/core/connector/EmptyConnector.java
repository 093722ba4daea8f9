package com.raltafen.clm.cnam.core.connector;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.util.Map;

/**
 * Connector used for unmapped access modes: no session handling and no assertion.
 */
public class EmptyConnector implements Connector {
    /**
     * init and check accept any input and do nothing, so a flow can proceed until an assertion is
     * requested, which then fails.
     */
    @Override
    public void init(CNAMContext context) throws CNAMException {

        //Do nothing
    }

    @Override
    public void check(CNAMContext context, boolean checkVitale) throws CNAMException {
        //Do nothing
    }

    @Override
    public SAMLData getAssertion(Map<String, String> parameters, CNAMContext context) throws CNAMException {
        throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", "not yet implemented");
    }
}
