package gov.nist.registry.syslog.cooked;

import gov.nist.registry.syslog.reliable.SyslogServer;

/**
 * SYSLOG profile that does no extra processing of logged entries.
 */
public class BasicSyslogProfile extends SyslogProfile
{
    /**
     * Entries still go through the shared SyslogProfile flow; only the hook that runs before
     * commit does nothing.
     */
    public BasicSyslogProfile(SyslogServer sys)
    {
        super(sys);
    }
    
    /**
     * Does nothing with the entry once it has been written.
     * 
     * @param entryID the database id of the entry
     * @param messageReceived the message of the entry
     */
	public void entryMessageProcessing(int entryID, String messageReceived)
	{
	}
}
