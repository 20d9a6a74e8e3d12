package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.jcr.api.SlingRepository;

/**
 * A service session for a try-with-resources block; close() logs it out only if nobody took it.
 */
public class ClosableState implements AutoCloseable {

    private final Session session;
    private boolean taken;

    public ClosableState(String subServiceName, SlingRepository repository, String workspace) throws RepositoryException {
        session = repository.loginService(subServiceName, workspace);
    }

    public Session getSession() {
        taken = true;
        return session;
    }

    @Override
    public void close() {
        if (!taken) {
            session.logout();
        }
    }
}
