/*
 * Checks which CNAM context callers get: one shared context outside HTTP mode, and one per HTTP
 * session inside it. It also covers the shared, per-thread and per-session behaviour of the three
 * providers. Sessions are small map-backed proxies. Each test ends by turning HTTP mode off and
 * clearing both thread-local sessions, since that state outlives the test.
 */
package com.raltafen.clm.cnam.core;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ContextTest {

    /** A session holding its attributes in a map. */
    static HttpSession session(String id) {
        Map<String, Object> attributes = new HashMap<>();
        // Only getId, getAttribute and setAttribute act; every other HttpSession method returns
        // null.
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
                    case "getId" -> id;
                    case "getAttribute" -> attributes.get(a[0]);
                    case "setAttribute" -> attributes.put((String) a[0], a[1]);
                    default -> null;
                });
    }

    @AfterEach
    void httpModeOff() {
        // The HTTP flag set through a fresh holder instance changes what the static currentContext
        // returns, so it is shared state and must be switched back.
        new CNAMContextHolder().setHttpClient(false);
        CNAMContextHolder.setThreadLocalHttpSession(null);
        new CNAMContextProvider.WithHttpSessionInThreadLocal().setThreadLocalHttpSession(null);
    }

    @Test
    void httpModeKeepsOneContextPerSession() {
        CNAMContext shared = CNAMContextHolder.currentContext();
        assertSame(shared, CNAMContextHolder.currentContext());
        new CNAMContextHolder().setHttpClient(true);
        HttpSession first = session("A");
        HttpSession second = session("B");
        CNAMContextHolder.setThreadLocalHttpSession(first);
        CNAMContext inFirst = CNAMContextHolder.currentContext();
        assertSame(inFirst, CNAMContextHolder.currentContext());
        // The session's context is stored under the CNAMContext class name, which is why the same
        // session keeps handing back the same object.
        assertSame(inFirst, first.getAttribute(CNAMContext.class.getName()));
        assertNotSame(shared, inFirst);
        CNAMContextHolder.setThreadLocalHttpSession(second);
        assertNotSame(inFirst, CNAMContextHolder.currentContext());
        new CNAMContextHolder().setHttpClient(false);
        // Leaving HTTP mode gives back the very context seen before, so the session contexts never
        // replaced the shared one.
        assertSame(shared, CNAMContextHolder.currentContext());
    }

    @Test
    void providersGiveSharedThreadAndSessionContexts() throws Exception {
        CNAMContext single = new CNAMContextProvider.SingleContext().getCnamContext();
        assertSame(single, new CNAMContextProvider.SingleContext().getCnamContext());
        assertSame(single, CompletableFuture.supplyAsync(
                () -> new CNAMContextProvider.SingleContext().getCnamContext()).get());

        CNAMContextProvider.WithThreadLocal perThread = new CNAMContextProvider.WithThreadLocal();
        CNAMContext mine = perThread.getCnamContext();
        assertSame(mine, perThread.getCnamContext());
        assertNotSame(mine, CompletableFuture.supplyAsync(perThread::getCnamContext).get());
        // Setting null drops this thread's context, so the next call makes a fresh one; the second
        // null then clears that fresh one for the test thread.
        perThread.setThreadLocal(null);
        assertNotSame(mine, perThread.getCnamContext());
        perThread.setThreadLocal(null);

        CNAMContextProvider.WithHttpSessionInThreadLocal perSession = new CNAMContextProvider.WithHttpSessionInThreadLocal();
        // With no session bound to the thread the session provider returns null, and so does a
        // pool thread that never had a session.
        assertNull(perSession.getCnamContext());
        HttpSession session = session("S");
        perSession.setThreadLocalHttpSession(session);
        CNAMContext inSession = perSession.getCnamContext();
        assertSame(inSession, session.getAttribute(CNAMContext.class.getName()));
        assertSame(inSession, perSession.getCnamContext());
        assertNull(CompletableFuture.supplyAsync(perSession::getCnamContext).get());
    }
}
