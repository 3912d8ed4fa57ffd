/*
 * Stand-in for the messenger client library: the session. login opens a TLS connection (JDK only)
 * to host:port, checks the server certificate with the platform trust and then the process-wide
 * CertificateVerifier (an untrusted one fails with an SSLException caused by a MessengerException),
 * and logs in. Requests wait for the reply with the same id; server events are raised on the
 * listener one at a time on the session's own event thread, never on the socket reader thread.
 * Wire format (shared with com.novell.messenger.server.StandInServer): serialized java.util maps,
 * requests {op, seq, ...}, replies {re: seq, rc, ...}, events {ev, ...}.
 */
package com.novell.messenger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MessengerSession {

    /** Codes of this library: not connected / connection lost, and no reply in time. */
    static final int NOT_CONNECTED = 53582;
    static final int READ_TIMEOUT = 35090;
    private static final int REPLY_SECONDS = 20;

    private static volatile CertificateVerifier certificateStore;

    private final Map<Integer, CompletableFuture<Map<String, Object>>> pending =
            new ConcurrentHashMap<Integer, CompletableFuture<Map<String, Object>>>();
    private final AtomicInteger lastId = new AtomicInteger();
    private final Object writeLock = new Object();
    private final Map<String, Contact> contacts = new HashMap<String, Contact>();
    private final Map<String, Conference> conferences = new HashMap<String, Conference>();
    private final List<StatusItem> statusItems = new ArrayList<StatusItem>();

    private MessengerListener listener;
    private ExecutorService events;
    private SSLSocket socket;
    private ObjectOutputStream out;
    private volatile boolean connected;
    private volatile boolean loggedIn;
    private volatile boolean closed;
    private volatile boolean bumped;

    private String userAgent;
    private Server server;
    private Contact self;
    private String userDn;
    private String name;
    private String commonName;
    private String givenName;
    private String surname;
    private String fallbackName;
    private volatile int status;
    private volatile String statusMessage;
    private volatile String statusInfo;
    private int version;
    private boolean savePasswordAllowed;
    private boolean removeHistoryAllowed;
    private volatile ContactGroup rootGroup;

    /** The host and port a session is connected to. */
    public static class Server {
        private final String host;
        private final int port;

        Server(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    public MessengerSession() {
    }

    public static void setCertificateStore(CertificateVerifier store) {
        certificateStore = store;
    }

    public void setUserAgent(String ua) {
        userAgent = ua;
    }

    /** This stand-in always uses TLS. */
    public void setSecure(boolean secure) {
    }

    public void setOptions(boolean a, boolean b) {
    }

    /**
     * Connects and logs in. Returns 0 or the server's code (53551 bad user or password, 53602 mobile
     * access disabled); connection and TLS failures are thrown as the JDK raises them.
     */
    @SuppressWarnings("unchecked")
    public int login(MessengerListener listener, String userName, String password, String dnKey,
            String host, int port) throws IOException, ProtocolException {
        this.listener = listener;
        SSLContext context;
        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new ServerTrust() }, null);
        } catch (GeneralSecurityException e) {
            throw new SSLException(e);
        }
        socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
        final ObjectInputStream in;
        try {
            socket.startHandshake();
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        connected = true;
        events = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "messenger-events");
                t.setDaemon(true);
                return t;
            }
        });
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(in);
            }
        }, "messenger-reader");
        reader.setDaemon(true);
        reader.start();

        Map<String, Object> r = call("login", "user", userName, "password", password, "dnKey", dnKey,
                "agent", userAgent);
        int rc = rc(r);
        if (rc != 0) {
            close();
            return rc;
        }
        server = new Server(host, port);
        self = contact((Map<String, Object>) r.get("self"));
        userDn = self.getDn();
        name = (String) r.get("name");
        commonName = self.getCommonName();
        givenName = self.getGivenName();
        surname = self.getSurname();
        fallbackName = self.getFallbackName();
        status = (Integer) r.get("status");
        statusMessage = (String) r.get("text");
        statusInfo = (String) r.get("info");
        version = (Integer) r.get("version");
        savePasswordAllowed = (Boolean) r.get("savePassword");
        removeHistoryAllowed = (Boolean) r.get("removeHistory");
        for (Map<String, Object> item : (List<Map<String, Object>>) r.get("statusItems")) {
            statusItems.add(new StatusItem((Integer) item.get("code"), (String) item.get("text"),
                    (String) item.get("msg")));
        }
        rootGroup = contactList(r);
        loggedIn = true;
        return 0;
    }

    /** Drops the connection without raising onDisconnect; safe in any state. */
    public int close() {
        closed = true;
        loggedIn = false;
        if (events != null) {
            events.shutdownNow();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        return 0;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public int pingServer() {
        return rc(call("ping"));
    }

    /** 2: the server keeps the user's presence across sessions. */
    public int getVersion() {
        return version;
    }

    public String getUserDn() {
        return userDn;
    }

    /** The user's DN, given back as dnKey on the next login. */
    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getSurname() {
        return surname;
    }

    public String getFallbackName() {
        return fallbackName;
    }

    public boolean isSavePasswordAllowed() {
        return savePasswordAllowed;
    }

    public boolean isRemoveHistoryAllowed() {
        return removeHistoryAllowed;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** The auto-reply of the current presence. */
    public String getStatusInfo() {
        return statusInfo;
    }

    public int setPresence(int code, String statusText, String autoReply) {
        int rc = rc(call("presence", "status", code, "text", statusText, "info", autoReply));
        if (rc == 0) {
            status = code;
            statusMessage = statusText;
            statusInfo = autoReply;
        }
        return rc;
    }

    public ContactGroup getRootGroup() {
        return rootGroup;
    }

    public ContactGroup getGroupByName(String name) {
        ContactGroup root = rootGroup;
        for (int i = 0; root != null && i < root.getGroupCount(); i++) {
            if (root.getGroup(i).getName().equals(name)) {
                return root.getGroup(i);
            }
        }
        return null;
    }

    /** Asks the directory; null for an unknown DN. */
    @SuppressWarnings("unchecked")
    public Contact findContact(String dn) throws ProtocolException {
        Map<String, Object> r = call("lookup", "dn", dn);
        int rc = rc(r);
        if (rc == 53517) {
            return null;
        }
        if (rc != 0) {
            throw new ProtocolException(rc);
        }
        return contact((Map<String, Object>) r.get("contact"));
    }

    /** Like findContact, but an unknown DN gives a contact with only its DN (never null). */
    public Contact getContact(String dn) throws ProtocolException {
        Contact c = findContact(dn);
        if (c == null) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("dn", dn);
            c = contact(m);
        }
        return c;
    }

    /** The session's cached contact for a DN, or null; no request. */
    public Contact lookupContact(String dn) {
        synchronized (contacts) {
            return contacts.get(dn.toLowerCase(Locale.ROOT));
        }
    }

    public int refreshContactList() throws ProtocolException {
        Map<String, Object> r = call("list");
        int rc = rc(r);
        if (rc != 0) {
            throw new ProtocolException(rc);
        }
        rootGroup = contactList(r);
        return 0;
    }

    public int refreshDisplayNames() throws ProtocolException {
        return refreshContactList();
    }

    public int refreshGroups() throws ProtocolException {
        return refreshContactList();
    }

    public int refreshPresence() throws ProtocolException {
        return refreshContactList();
    }

    /** A new conference that exists only here until its first addUser. */
    public Conference getOrCreateConference() {
        return new Conference(this, self);
    }

    /** The conferences the user takes part in on the server. */
    @SuppressWarnings("unchecked")
    public List<Conference> getConferences() {
        List<Conference> result = new ArrayList<Conference>();
        Map<String, Object> r = call("conferences");
        if (rc(r) == 0) {
            for (Map<String, Object> m : (List<Map<String, Object>>) r.get("conferences")) {
                result.add(conference(m));
            }
        }
        return result;
    }

    public ContactSearch createSearch() {
        return new ContactSearch(this);
    }

    /** The user's custom status items kept on the server. */
    public Enumeration<StatusItem> getPresenceEntries() {
        synchronized (statusItems) {
            return Collections.enumeration(new ArrayList<StatusItem>(statusItems));
        }
    }

    public StatusItem addStatusItem(int code, String text, String message) throws ProtocolException {
        StatusItem item = new StatusItem(code, text, message);
        int rc = rc(call("addStatus", "item", item(item)));
        if (rc != 0) {
            throw new ProtocolException(rc);
        }
        synchronized (statusItems) {
            statusItems.add(item);
        }
        return item;
    }

    /** Replaces the entry equal to item; 53540 when there is none. */
    public int updateStatusItem(StatusItem item, int code, String text, String message) {
        if (item == null) {
            return 53540;
        }
        StatusItem changed = new StatusItem(code, text, message);
        int rc = rc(call("updateStatus", "old", item(item), "item", item(changed)));
        if (rc == 0) {
            synchronized (statusItems) {
                int i = statusItems.indexOf(item);
                if (i >= 0) {
                    statusItems.set(i, changed);
                }
            }
        }
        return rc;
    }

    public int removeStatusItem(StatusItem item) {
        int rc = rc(call("removeStatus", "old", item(item)));
        if (rc == 0) {
            synchronized (statusItems) {
                statusItems.remove(item);
            }
        }
        return rc;
    }

    // ---- library internals ----

    private static HashMap<String, Object> item(StatusItem item) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("code", item.getCode());
        m.put("text", item.getText());
        m.put("msg", item.getMessage());
        return m;
    }

    static int rc(Map<String, Object> reply) {
        return (Integer) reply.get("rc");
    }

    private static Map<String, Object> reply(int rc) {
        return Collections.<String, Object>singletonMap("rc", rc);
    }

    Contact self() {
        return self;
    }

    /** The one Contact for the frame's DN, updated with the frame's values. */
    Contact contact(Map<String, Object> m) {
        String dn = (String) m.get("dn");
        Contact c;
        synchronized (contacts) {
            c = contacts.get(dn.toLowerCase(Locale.ROOT));
            if (c == null) {
                c = new Contact(this, dn);
                contacts.put(dn.toLowerCase(Locale.ROOT), c);
            }
        }
        c.update(m);
        return c;
    }

    /** The one Conference for the frame's id, updated with the frame's values. */
    Conference conference(Map<String, Object> m) {
        Conference c;
        synchronized (conferences) {
            c = conferences.get((String) m.get("id"));
            if (c == null) {
                c = new Conference(this, self);
                conferences.put((String) m.get("id"), c);
            }
        }
        c.update(m);
        return c;
    }

    @SuppressWarnings("unchecked")
    void updateConference(Conference c, Map<String, Object> reply) {
        Map<String, Object> m = (Map<String, Object>) reply.get("conf");
        c.update(m);
        synchronized (conferences) {
            conferences.put(c.getId(), c);
        }
    }

    @SuppressWarnings("unchecked")
    private ContactGroup contactList(Map<String, Object> r) {
        ContactGroup root = new ContactGroup(this, "", true);
        for (Map<String, Object> m : (List<Map<String, Object>>) r.get("contacts")) {
            root.contacts.add(contact(m));
        }
        for (Map<String, Object> f : (List<Map<String, Object>>) r.get("folders")) {
            ContactGroup group = new ContactGroup(this, (String) f.get("name"), (Boolean) f.get("expanded"));
            for (Map<String, Object> m : (List<Map<String, Object>>) f.get("contacts")) {
                group.contacts.add(contact(m));
            }
            root.groups.add(group);
        }
        return root;
    }

    /** Sends a request and waits for its reply; a lost connection or no reply gives an rc. */
    Map<String, Object> call(String op, Object... args) {
        try {
            return send(op, args).get(REPLY_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return reply(READ_TIMEOUT);
        } catch (Exception e) {
            return reply(NOT_CONNECTED);
        }
    }

    /** Sends a request; the future completes with the reply. */
    CompletableFuture<Map<String, Object>> send(String op, Object... args) {
        HashMap<String, Object> frame = new HashMap<String, Object>();
        frame.put("op", op);
        for (int i = 0; i < args.length; i += 2) {
            frame.put((String) args[i], args[i + 1]);
        }
        int id = lastId.incrementAndGet();
        frame.put("seq", id);
        CompletableFuture<Map<String, Object>> f = new CompletableFuture<Map<String, Object>>();
        pending.put(id, f);
        try {
            if (!connected) {
                throw new IOException("not connected");
            }
            synchronized (writeLock) {
                out.writeObject(frame);
                out.reset();
                out.flush();
            }
        } catch (IOException e) {
            pending.remove(id);
            f.complete(reply(NOT_CONNECTED));
        }
        return f;
    }

    /** The socket reader thread: replies complete their request, events go to the event thread. */
    @SuppressWarnings("unchecked")
    private void read(ObjectInputStream in) {
        try {
            while (true) {
                final Map<String, Object> frame = (Map<String, Object>) in.readObject();
                if (frame.containsKey("re")) {
                    CompletableFuture<Map<String, Object>> f = pending.remove(frame.get("re"));
                    if (f != null) {
                        f.complete(frame);
                    }
                } else {
                    if ("bumped".equals(frame.get("ev"))) {
                        bumped = true;
                        loggedIn = false;
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            dispatch(frame);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // connection closed or lost
        }
        connected = false;
        loggedIn = false;
        for (Integer id : pending.keySet()) {
            CompletableFuture<Map<String, Object>> f = pending.remove(id);
            if (f != null) {
                f.complete(reply(NOT_CONNECTED));
            }
        }
        if (!closed && !bumped) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnect();
                }
            });
        }
        events.shutdown();
    }

    private void post(Runnable r) {
        try {
            events.execute(r);
        } catch (RejectedExecutionException e) {
            // closed
        }
    }

    /** Raises the listener callback for a server event (on the event thread). */
    @SuppressWarnings("unchecked")
    private void dispatch(Map<String, Object> e) {
        String ev = (String) e.get("ev");
        Conference conf = e.containsKey("conf") ? conference((Map<String, Object>) e.get("conf")) : null;
        Contact from = e.containsKey("from") ? contact((Map<String, Object>) e.get("from")) : null;
        Contact who = e.containsKey("contact") ? contact((Map<String, Object>) e.get("contact")) : null;
        Message message = null;
        if (e.containsKey("text")) {
            message = new Message(this, conf, from, (String) e.get("text"), new Date((Long) e.get("time")));
        }
        if (ev.equals("presence")) {
            listener.onStatusChange(who, who.getPresence(), who.getStatusText());
        } else if (ev.equals("message")) {
            listener.onMessage2(from, message, conf);
        } else if (ev.equals("autoReply")) {
            listener.onAutoReply(from, message, conf);
        } else if (ev.equals("undeliverable")) {
            listener.onUndeliverable(who, conf);
        } else if (ev.equals("invite")) {
            listener.onConferenceInvite(from, message, conf);
        } else if (ev.equals("inviteNotify")) {
            listener.onConferenceInviteNotify(who, conf);
        } else if (ev.equals("join")) {
            listener.onConferenceJoin2(who, conf);
        } else if (ev.equals("leave")) {
            listener.onConferenceLeave(who, conf);
        } else if (ev.equals("reject")) {
            listener.onConferenceReject(who, conf);
        } else if (ev.equals("closed")) {
            listener.onConferenceClosed(from, conf);
            conf.setClosed();
        } else if (ev.equals("typing")) {
            if ((Boolean) e.get("on")) {
                listener.onTypingStarted(from, conf);
            } else {
                listener.onTypingStopped(from, conf);
            }
        } else if (ev.equals("broadcast")) {
            listener.onBroadcast(from, message);
        } else if (ev.equals("systemBroadcast")) {
            listener.onSystemBroadcast(from, message);
        } else if (ev.equals("alert")) {
            listener.onNotification(from, new Alert(message.getText()));
        } else if (ev.equals("bumped")) {
            listener.onBumped();
        } else if (ev.equals("progress")) {
            listener.onProgress((Integer) e.get("type"));
        }
    }

    /** Trusts what the platform trusts, else asks the CertificateVerifier. */
    private static class ServerTrust implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Client certificates are not used");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                return;
            } catch (GeneralSecurityException e) {
                // not trusted by the platform
            }
            CertificateVerifier verifier = certificateStore;
            if (verifier == null || !verifier.verifyChain(chain)) {
                throw new MessengerException(chain);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
