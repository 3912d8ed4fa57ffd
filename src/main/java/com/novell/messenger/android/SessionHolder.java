package com.novell.messenger.android;

/**
 * Single process-wide holder for the current MdmConfig; session stays null until setSession is
 * called.
 */
public class SessionHolder
{
    private MdmConfig session;
    private static SessionHolder instance = null;
    
    private SessionHolder()
    {
        
    }
    
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static SessionHolder getInstance()
    {
        if (instance == null)
        {
            instance = new SessionHolder();
        }
        return instance;
    }
    
    public void setSession(MdmConfig session)
    {
        this.session = session;
    }
    
    public MdmConfig getSession()
    {
        return this.session;
    }
}
