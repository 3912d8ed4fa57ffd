/*
 * Holds one messenger account's settings (display name, user name, password, server host and port,
 * an integer mode and a row id) as plain mutable fields. Values arrive through the individual
 * setters or through loadFrom, which copies name, host and port from a live session. reset returns
 * every field to its empty state, so one instance can be reused.
 */
package com.novell.messenger.android.database;

import com.novell.messenger.MessengerSession;

public class AccountSettings{

    /**
     * Starts at -1, which is also the value reset() restores.
     */
    private long id = -1;

    private String name;

    private String userName;

    private String password;

    private String host;

    private int port;

    public long getId() {

        return id;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setId(long id) {
        this.id = id;
    }


    /**
     * The session must have a server. Id, password and mode are left unchanged.
     */
    public void loadFrom(MessengerSession session, String userName) {

        this.name = session.getName();
        this.userName = userName;
        // getServer() must return a non-null server here, and name and userName have already been
        // overwritten by the time this line runs.
        this.host =  session.getServer().getHost();
        this.port =  session.getServer().getPort();
    }

    private int mode = 0;

    public void setName(String name) {
        this.name = name;

    }

    public String getName() {
        return name;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {

        return userName;
    }

    public void setPassword(String password) {
        this.password = password;

    }

    public String getPassword() {
        return password;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {

        return host;
    }

    public int getPort() {

        return port;
    }

    public void reset() {

        this.id      = -1;
        this.name    = null;
        this.userName = null;
        this.password = null;
        this.host    = null;
        // Port goes to -1 here, while a newly created instance starts with 0, so the two empty
        // states differ only in port.
        this.port    = -1;
        this.mode    = 0;
    }
}
