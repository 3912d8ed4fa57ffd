package com.novell.messenger.android;

/**
 * Single process-wide holder for the current MdmConfig; config stays null until setConfig is
 * called.
 */
public class SessionHolder
{
    private MdmConfig config;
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
    
    public void setConfig(MdmConfig config)
    {
        this.config = config;
    }
    
    public MdmConfig getConfig()
    {
        return this.config;
    }
}
