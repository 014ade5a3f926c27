/*
 * Stand-in for the Windows service host that runs the SMagent service: it starts the launcher,
 * waits until its standard input ends (the service's stop request), then stops the launcher
 * and exits.
 */
package stubs;

import zaltevo.launcher.windows.SMagent;

import java.io.IOException;

public class ServiceHost
{
    public static void main(String[] args) throws IOException
    {
        SMagent.main(args);

        while (System.in.read() != -1)
        {
        }

        SMagent.shutdown();
        System.exit(0);
    }
}
