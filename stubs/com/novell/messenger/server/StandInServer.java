/*
 * Stand-in messenger server for the stand-in com.novell.messenger client library (stubs/), for tests
 * and local runs: TLS on 127.0.0.1 with the self-signed key stubs/server/server.p12, users from a
 * plain users file (stubs/server/users.txt), everything else (folders, presence, status items,
 * conferences) in memory. Broadcasts, system broadcasts, alerts and settings changes, which come from
 * elsewhere in a real deployment, are sent when the Java methods below are called.
 *   java com.novell.messenger.server.StandInServer PORT USERS_FILE
 *   StandInServer server = StandInServer.start(0, new File("stubs/server/users.txt"));
 */
package com.novell.messenger.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class StandInServer {

    /** Password of server.p12, which lies beside the users file. */
    static final String KEYSTORE_PASSWORD = "standin";

    final Map<String, User> usersById = new LinkedHashMap<String, User>();
    final Map<String, User> usersByDn = new HashMap<String, User>();
    final Map<String, Conf> conferences = new LinkedHashMap<String, Conf>();
    final List<Connection> connections = new ArrayList<Connection>();
    private SSLServerSocket serverSocket;
    private Thread acceptThread;

    static class User {
        String id, password, given, surname, fullName, dn, email;
        boolean savePassword, removeHistory, mobile;
        int status = 2;
        String text = "", autoReply = "";
        Connection session;
        final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
        final Map<String, ArrayList<String>> attributes = new LinkedHashMap<String, ArrayList<String>>();
        final List<HashMap<String, Object>> statusItems = new ArrayList<HashMap<String, Object>>();

        boolean hasContact(User u) {
            for (Folder f : folders.values()) {
                if (f.contacts.contains(u)) {
                    return true;
                }
            }
            return false;
        }
    }

    static class Folder {
        boolean expanded;
        final List<User> contacts = new ArrayList<User>();
    }

    static class Conf {
        final String id = UUID.randomUUID().toString();
        final List<User> participants = new ArrayList<User>();
        final List<User> invitees = new ArrayList<User>();
        /** A first user added to a conference of only its creator: joins with the first message. */
        User tentative;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in messenger server listening on 127.0.0.1:" + server.getPort());
        server.acceptThread.join();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the users of usersFile. */
    public static StandInServer start(int port, File usersFile) throws IOException, GeneralSecurityException {
        StandInServer server = new StandInServer();
        server.readUsers(usersFile);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(usersFile.getParentFile(), "server.p12"));
        try {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server.serverSocket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server.acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                server.accept();
            }
        }, "standin-accept");
        server.acceptThread.setDaemon(true);
        server.acceptThread.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every client connection (clients see a lost connection). */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        List<Connection> open;
        synchronized (this) {
            open = new ArrayList<Connection>(connections);
        }
        for (Connection c : open) {
            c.close();
        }
    }

    /** A broadcast from fromDn (any DN) to the online users among toDns, or to all online users. */
    public void sendBroadcast(String fromDn, String text, String... toDns) {
        deliver("broadcast", fromDn, text, toDns);
    }

    public void sendSystemBroadcast(String fromDn, String text, String... toDns) {
        deliver("systemBroadcast", fromDn, text, toDns);
    }

    /** An alert (shown by the app as a notification) from fromDn, as for broadcasts. */
    public void sendAlert(String fromDn, String text, String... toDns) {
        deliver("alert", fromDn, text, toDns);
    }

    /** A settings change at the server pushed to the signed-in user: 1 contact list, 2 names, 3 folders, 4 presence. */
    public synchronized void sendSettingChange(String toDn, int type) {
        send(user(toDn), event("progress", "type", type));
    }

    private synchronized void deliver(String ev, String fromDn, String text, String[] toDns) {
        User from = user(fromDn);
        HashMap<String, Object> sender = new HashMap<String, Object>();
        sender.put("dn", fromDn);
        HashMap<String, Object> e = event(ev, "from", from != null ? contact(from) : sender, "text", text,
                "time", System.currentTimeMillis());
        if (toDns.length == 0) {
            for (User u : usersById.values()) {
                send(u, e);
            }
        }
        for (String dn : toDns) {
            send(user(dn), e);
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Connection c = new Connection(this, socket);
                synchronized (this) {
                    connections.add(c);
                }
                Thread t = new Thread(c, "standin-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    /*
     * Users file, one entry a line, fields separated by '|', '#' starts a comment:
     *   user: id | password | given name | surname | full name | DN | e-mail | save password | remove history | mobile access
     *   folder: user id | folder name (empty: the root folder) | expanded | contact ids, comma separated
     *   attr: user id | attribute name | value
     */
    private void readUsers(File file) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String kind = line.substring(0, line.indexOf(':'));
                String[] f = line.substring(line.indexOf(':') + 1).split("\\|", -1);
                for (int i = 0; i < f.length; i++) {
                    f[i] = f[i].trim();
                }
                if (kind.equals("user")) {
                    User u = new User();
                    u.id = f[0];
                    u.password = f[1];
                    u.given = f[2];
                    u.surname = f[3];
                    u.fullName = f[4];
                    u.dn = f[5];
                    u.email = f[6];
                    u.savePassword = f[7].equals("yes");
                    u.removeHistory = f[8].equals("yes");
                    u.mobile = f[9].equals("yes");
                    u.folders.put("", new Folder());
                    usersById.put(u.id.toLowerCase(Locale.ROOT), u);
                    usersByDn.put(u.dn.toLowerCase(Locale.ROOT), u);
                } else if (kind.equals("folder")) {
                    Folder folder = new Folder();
                    folder.expanded = f[2].equals("yes");
                    for (String id : f[3].split(",")) {
                        if (!id.trim().isEmpty()) {
                            folder.contacts.add(usersById.get(id.trim().toLowerCase(Locale.ROOT)));
                        }
                    }
                    usersById.get(f[0].toLowerCase(Locale.ROOT)).folders.put(f[1], folder);
                } else if (kind.equals("attr")) {
                    User u = usersById.get(f[0].toLowerCase(Locale.ROOT));
                    if (!u.attributes.containsKey(f[1])) {
                        u.attributes.put(f[1], new ArrayList<String>());
                    }
                    u.attributes.get(f[1]).add(f[2]);
                }
            }
        } finally {
            in.close();
        }
    }

    // ---- shared by the connections (all under this server's lock) ----

    User user(String dn) {
        return dn == null ? null : usersByDn.get(dn.toLowerCase(Locale.ROOT));
    }

    static HashMap<String, Object> event(String ev, Object... args) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("ev", ev);
        for (int i = 0; i < args.length; i += 2) {
            m.put((String) args[i], args[i + 1]);
        }
        return m;
    }

    void send(User u, HashMap<String, Object> frame) {
        if (u != null && u.session != null) {
            u.session.send(frame);
        }
    }

    /** A user as others see it; an offline user (or one appearing offline) has presence 1. */
    HashMap<String, Object> contact(User u) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("dn", u.dn);
        m.put("cn", u.fullName);
        m.put("given", u.given);
        m.put("sn", u.surname);
        m.put("fallback", u.id);
        m.put("full", u.fullName);
        m.put("email", u.email);
        m.put("presence", u.session != null ? u.status : 1);
        m.put("text", u.session != null ? u.text : "");
        m.put("attrs", new LinkedHashMap<String, ArrayList<String>>(u.attributes));
        return m;
    }

    ArrayList<HashMap<String, Object>> contacts(List<User> users) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (User u : users) {
            list.add(contact(u));
        }
        return list;
    }

    /** A conference as its members see it; a tentative 1:1 partner counts as a participant. */
    HashMap<String, Object> snapshot(Conf c) {
        List<User> participants = new ArrayList<User>(c.participants);
        if (c.tentative != null) {
            participants.add(c.tentative);
        }
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("id", c.id);
        m.put("participants", contacts(participants));
        m.put("invitees", contacts(c.invitees));
        return m;
    }

    /** Tells those who have u in their contact list or have flagged u about u's presence. */
    void pushPresence(User u) {
        HashMap<String, Object> e = event("presence", "contact", contact(u));
        for (User w : usersById.values()) {
            if (w != u && w.session != null && (w.hasContact(u) || w.session.flagged.contains(u))) {
                send(w, e);
            }
        }
    }

    void addUser(Conf c, User inviter, User who) {
        if (c.participants.contains(who) || c.invitees.contains(who) || c.tentative == who) {
            return;
        }
        if (c.participants.size() == 1 && c.tentative == null && c.invitees.isEmpty()) {
            c.tentative = who;
            return;
        }
        if (c.tentative != null) {
            User partner = c.tentative;
            c.tentative = null;
            invite(c, inviter, partner);
        }
        invite(c, inviter, who);
    }

    private void invite(Conf c, User inviter, User who) {
        c.invitees.add(who);
        send(who, event("invite", "conf", snapshot(c), "from", contact(inviter)));
        for (User p : c.participants) {
            if (p != inviter) {
                send(p, event("inviteNotify", "conf", snapshot(c), "contact", contact(who)));
            }
        }
    }

    /** Drops a conference that has nobody left to talk to; remaining invitees are told it closed. */
    void dropIfDone(Conf c) {
        if (c.participants.isEmpty()) {
            for (User u : c.invitees) {
                send(u, event("closed", "conf", snapshot(c)));
            }
            conferences.remove(c.id);
        } else if (c.participants.size() == 1 && c.invitees.isEmpty()) {
            conferences.remove(c.id);
        }
    }
}
