/*
 * Stand-in messenger server (see StandInServer): one client connection. Reads request frames
 * (serialized java.util maps {op, seq, ...}), answers each with {re: seq, rc, ...} and sends the events
 * the request causes to the other users' connections.
 */
package com.novell.messenger.server;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.novell.messenger.server.StandInServer.Conf;
import com.novell.messenger.server.StandInServer.Folder;
import com.novell.messenger.server.StandInServer.User;

class Connection implements Runnable {

    /** Most contact-list entries a user may have (53545 beyond). */
    private static final int CONTACT_LIMIT = 50;

    private final StandInServer server;
    private final Socket socket;
    private ObjectOutputStream out;
    /** The logged-in user; null before login and after a bump. */
    User user;
    /** Users whose presence this connection watches without having them in the contact list. */
    final Set<User> flagged = new HashSet<User>();

    Connection(StandInServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        try {
            synchronized (this) {
                out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
            }
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;!*"));
            while (true) {
                Map<String, Object> request = (Map<String, Object>) in.readObject();
                HashMap<String, Object> reply;
                synchronized (server) {
                    reply = handle((String) request.get("op"), request);
                }
                reply.put("re", request.get("seq"));
                send(reply);
            }
        } catch (Exception e) {
            // connection closed
        }
        close();
        synchronized (server) {
            server.connections.remove(this);
            if (user != null && user.session == this) {
                user.session = null;
                server.pushPresence(user);
            }
        }
    }

    synchronized void send(HashMap<String, Object> frame) {
        try {
            out.writeObject(frame);
            out.reset();
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    private HashMap<String, Object> handle(String op, Map<String, Object> f) {
        HashMap<String, Object> r = new HashMap<String, Object>();
        int rc = 0;
        if (op.equals("login")) {
            rc = login(f, r);
        } else if (user == null) {
            rc = 53582;
        } else if (op.equals("ping")) {
            rc = 0;
        } else if (op.equals("list")) {
            contactList(r);
        } else if (op.equals("lookup")) {
            User u = server.user((String) f.get("dn"));
            if (u == null) {
                rc = 53517;
            } else {
                r.put("contact", server.contact(u));
            }
        } else if (op.equals("search")) {
            String q = ((String) f.get("filter")).toLowerCase(Locale.ROOT);
            List<User> hits = new ArrayList<User>();
            for (User u : server.usersById.values()) {
                String all = (u.id + "\n" + u.given + "\n" + u.surname + "\n" + u.fullName + "\n" + u.email)
                        .toLowerCase(Locale.ROOT);
                if (all.contains(q)) {
                    hits.add(u);
                }
            }
            r.put("results", server.contacts(hits));
        } else if (op.equals("flag")) {
            User u = server.user((String) f.get("dn"));
            if (u == null) {
                rc = 53517;
            } else if ((Boolean) f.get("on")) {
                flagged.add(u);
            } else {
                flagged.remove(u);
            }
        } else if (op.equals("presence")) {
            user.status = (Integer) f.get("status");
            user.text = f.get("text") != null ? (String) f.get("text") : "";
            user.autoReply = f.get("info") != null ? (String) f.get("info") : "";
            server.pushPresence(user);
        } else if (op.equals("addContact")) {
            rc = addContact(f);
        } else if (op.equals("removeContact")) {
            Folder folder = user.folders.get(f.get("folder"));
            rc = folder != null && folder.contacts.remove(server.user((String) f.get("dn"))) ? 0 : 53540;
        } else if (op.equals("expand")) {
            Folder folder = user.folders.get(f.get("folder"));
            if (folder == null) {
                rc = 53540;
            } else {
                folder.expanded = (Boolean) f.get("on");
            }
        } else if (op.equals("addStatus")) {
            user.statusItems.add(item(f.get("item")));
        } else if (op.equals("updateStatus")) {
            int i = user.statusItems.indexOf(f.get("old"));
            if (i < 0) {
                rc = 53540;
            } else {
                user.statusItems.set(i, item(f.get("item")));
            }
        } else if (op.equals("removeStatus")) {
            rc = user.statusItems.remove(f.get("old")) ? 0 : 53540;
        } else if (op.equals("conferences")) {
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            for (Conf c : server.conferences.values()) {
                if (c.participants.contains(user)) {
                    list.add(server.snapshot(c));
                }
            }
            r.put("conferences", list);
        } else if (op.equals("addUser")) {
            rc = addUser(f, r);
        } else {
            rc = conference(op, f, r);
        }
        r.put("rc", rc);
        return r;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> item(Object m) {
        return new HashMap<String, Object>((Map<String, Object>) m);
    }

    /** 0, 53551 unknown user or wrong password, 53602 mobile access disabled. */
    private int login(Map<String, Object> f, HashMap<String, Object> r) {
        User u = server.usersById.get(((String) f.get("user")).toLowerCase(Locale.ROOT));
        if (u == null || !u.password.equals(f.get("password"))) {
            return 53551;
        }
        if (!u.mobile) {
            return 53602;
        }
        if (u.session != null) {
            Connection old = u.session;
            old.send(StandInServer.event("bumped"));
            old.user = null;
            old.close();
        }
        u.session = this;
        user = u;
        r.put("self", server.contact(u));
        r.put("name", u.dn);
        r.put("status", u.status);
        r.put("text", u.text);
        r.put("info", u.autoReply);
        r.put("version", 2);
        r.put("savePassword", u.savePassword);
        r.put("removeHistory", u.removeHistory);
        r.put("statusItems", new ArrayList<HashMap<String, Object>>(u.statusItems));
        contactList(r);
        server.pushPresence(u);
        return 0;
    }

    private void contactList(HashMap<String, Object> r) {
        ArrayList<HashMap<String, Object>> folders = new ArrayList<HashMap<String, Object>>();
        for (Map.Entry<String, Folder> e : user.folders.entrySet()) {
            if (e.getKey().isEmpty()) {
                r.put("contacts", server.contacts(e.getValue().contacts));
            } else {
                HashMap<String, Object> m = new HashMap<String, Object>();
                m.put("name", e.getKey());
                m.put("expanded", e.getValue().expanded);
                m.put("contacts", server.contacts(e.getValue().contacts));
                folders.add(m);
            }
        }
        r.put("folders", folders);
    }

    /** 0, 53540 no such folder, 53543 already in the list, 53544 not allowed, 53545 limit reached. */
    private int addContact(Map<String, Object> f) {
        Folder folder = user.folders.get(f.get("folder"));
        User who = server.user((String) f.get("dn"));
        if (folder == null) {
            return 53540;
        }
        if (who == null || who == user) {
            return 53544;
        }
        if (user.hasContact(who)) {
            return 53543;
        }
        int count = 0;
        for (Folder each : user.folders.values()) {
            count += each.contacts.size();
        }
        if (count >= CONTACT_LIMIT) {
            return 53545;
        }
        folder.contacts.add(who);
        return 0;
    }

    /** Without an id, creates the conference first. 53517 unknown DN, 53547 no such conference. */
    private int addUser(Map<String, Object> f, HashMap<String, Object> r) {
        User who = server.user((String) f.get("dn"));
        if (who == null) {
            return 53517;
        }
        Conf c;
        if (f.get("id") == null) {
            c = new Conf();
            c.participants.add(user);
            server.conferences.put(c.id, c);
        } else {
            c = server.conferences.get(f.get("id"));
            if (c == null || !c.participants.contains(user)) {
                return 53547;
            }
        }
        server.addUser(c, user, who);
        r.put("conf", server.snapshot(c));
        return 0;
    }

    /** join, leave, close (decline for an invitee), send, typing. 53547: no such conference here. */
    private int conference(String op, Map<String, Object> f, HashMap<String, Object> r) {
        Conf c = server.conferences.get(f.get("id"));
        if (c == null) {
            return 53547;
        }
        boolean member = c.participants.contains(user);
        if (op.equals("join")) {
            if (!member) {
                if (!c.invitees.remove(user)) {
                    return 53547;
                }
                c.participants.add(user);
                tell(c.participants, "join", c, "contact");
            }
            r.put("conf", server.snapshot(c));
        } else if (op.equals("close") && !member) {
            if (!c.invitees.remove(user)) {
                return 53547;
            }
            tell(c.participants, "reject", c, "contact");
            server.dropIfDone(c);
        } else if (!member) {
            return 53547;
        } else if (op.equals("leave")) {
            c.participants.remove(user);
            tell(c.participants, "leave", c, "contact");
            server.dropIfDone(c);
        } else if (op.equals("close")) {
            server.conferences.remove(c.id);
            tell(c.participants, "closed", c, "from");
            tell(c.invitees, "closed", c, "from");
        } else if (op.equals("send")) {
            if (c.tentative != null) {
                c.participants.add(c.tentative);
                c.tentative = null;
            }
            long time = System.currentTimeMillis();
            for (User p : c.participants) {
                if (p == user) {
                    continue;
                }
                if (p.session == null) {
                    server.send(user, StandInServer.event("undeliverable", "conf", server.snapshot(c),
                            "contact", server.contact(p)));
                    continue;
                }
                server.send(p, StandInServer.event("message", "conf", server.snapshot(c),
                        "from", server.contact(user), "text", f.get("text"), "time", time));
                if (!p.autoReply.isEmpty()) {
                    server.send(user, StandInServer.event("autoReply", "conf", server.snapshot(c),
                            "from", server.contact(p), "text", p.autoReply, "time", time));
                }
            }
        } else if (op.equals("typing")) {
            HashMap<String, Object> e = StandInServer.event("typing", "conf", server.snapshot(c),
                    "from", server.contact(user), "on", f.get("on"));
            for (User p : c.participants) {
                if (p != user) {
                    server.send(p, e);
                }
            }
        } else {
            return 53547;
        }
        return 0;
    }

    /** Sends event ev about this user (as key "contact" or "from") to the users other than this one. */
    private void tell(List<User> users, String ev, Conf c, String key) {
        HashMap<String, Object> e = StandInServer.event(ev, "conf", server.snapshot(c), key, server.contact(user));
        for (User u : users) {
            if (u != user) {
                server.send(u, e);
            }
        }
    }
}
