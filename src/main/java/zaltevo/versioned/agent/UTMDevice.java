package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRMessageIOV;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * UTMDevice is a class that contains methods uses to talk to a UTM device.
 * For the actual utm device, see the class UTMDeviceHandle
 */
public class UTMDevice
{
    /**
     * Cleared only after a successful load, so a failed load is tried again on the next call.
     */
    private static boolean m_LoadAgentLibrary = true;

    /**
     * Defines the the size of a logical block of any device.  UTM assumes
     * that that all accesses will be block size aligned.
     */
    public static final int UTM_BLOCK_SIZE = 512;

    /**
     * The UTM Magic Cookie, which is written at the beginning of a UTM
     * transaction.
     */
    public static final String UTM_MAGIC_COOKIE =
    "|MagicCookieEnablesfeaturesforRAIDManagement| " +
    "|tnemeganaMDIARrofserutaefselbanEeikooCcigaM| " +
    "UTM UTM UTM UTM    " +
    "MTU MTU MTU MTU " +
    "$";

    /**
     * Symbol value indicating that a UTM operation is a RPC request.
     */
    private static final int UTM_SYMBOL_REQUEST = 1;

    /**
     * The String that is sent with a request to establish a token.
     */
    public final String UTM_TOKEN_REQUEST_STRING =
    "Get UTM Token Value";

    /**
     * The Exception string that is given if the native device enters an
     * exception state (for whatever reason)
     */
    public static final String NATIVE_EXCEPTION = "Native IOException";

    /**
     * The default wait time is the amount of time to wait in ms between each
     * read to see if a command has completed.  It is used in greater amounts
     * based on how long it takes commands to complete.
     */
    public static final int UTM_DEFAULT_WAIT_TIME = 10;

    /**
     * If a command takes longer than UTM_DEFAULT_WAIT_TIME, UTM waits longer
     * before polling on the response.  This increment represents the amount
     * longer that UTM waits betweeen polls.
     */
    private static final int UTM_DEFAULT_WAIT_TIME_INCREMENT = 200;

    /**
     * The maximum time to delay between polls
     */
    private static final int UTM_DEFAULT_MAX_POLL_DELAY = 5000;

    /**
     * The amount of time to wait for a not ready condition to resolve
     */
    private static final int UTM_NOT_READY_TIMEOUT = 120000;

    /**
     * The time to wait between "not ready checks"
     */
    private static final int UTM_NOT_READY_SLEEP_TIME = 1000;

    /**
     * The maximum amount of bytes to read from the controller in one
     * read command.
     */
    private static final int UTM_MAX_BYTES_TO_READ = 131072;

    // Constants used for read and write commands

    /** The location of the magic cookie in the write buffer */
    private static final int WRITE_MAGIC_COOKIE_OFFSET = 0;

    /**
     * The location of the UTM header in the write buffer.
     */
    private static final int WRITE_HEADER_OFFSET = 128;

    /**The location of the length in the write buffer */
    private static final int WRITE_LENGTH_OFFSET = 132;

    /** The location of the host tag in the write buffer */
    public static final int WRITE_HOST_TAG_OFFSET = 160;

    /** The location of the LUN in the write buffer */
    public static final int WRITE_LUN_NUMBER_OFFSET = 164;

    /** The location of the command data in the write buffer */
    public static final int WRITE_COMMAND_DATA_OFFSET = 184;

    /** The location of the UTM header in the read buffer */
    private static final int READ_HEADER_OFFSET = 0;

    /** The location of the host tag in the read buffer */
    private static final int READ_HOST_TAG_OFFSET = 32;

    /** The location of the UTM status field in the read buffer */
    public static final int READ_UTM_STATUS_OFFSET = 40;

    /** The location of the SCSI status in the read buffer */
    public static final int READ_SCSI_STATUS_OFFSET = 44;

    /**
     * When receiving a response, this indicates the number of bytes in the
     * message.
     */
    private static final int READ_DATA_LENGTH_OFFSET = 48;

    /** The location in the Read buffer where the data starts */
    private static final int READ_DATA_OFFSET = 52;

    /**
     * The location in tbe read buffer of the UTM Token Value that
     * allows future communication to the UTM device.
     */
    public static final int UTM_TOKEN_VALUE_OFFSET = 52;

    /**
     * The block number of the LUN signature block
     */
    private static final int UTM_SIGNATURE_BLOCK = 512;

    /**
     * The offset of the signature string inside the block
     */
    private static final int UTM_SIGNATURE_STRING_OFFSET = 52;

    /**
     * The offset of the LUN status in a signature block
     */
    private static final int UTM_LUN_STATUS_OFFSET = 89;

    /**
     * The offset of the UTM access token LBA in a signature block
     */
    public static final int UTM_TOKEN_ACCESS_LBA_OFFSET = 93;

    /**
     * The offset of the max I/O blocks field in a signature block
     */
    private static final int UTM_MAX_IO_BLOCKS_OFFSET = 97;

    /**
     * The string that should exist in the signature block of a UTM
     * LUN.  If it does, then this signifies that this device is a UTM LUN.
     */
    private static final String UTM_SIGNATURE_STRING =
    "Universal Transport Mechanism LUN";

    /**
     * The status bit that indicates an error.
     */
    private static final int UTM_ERROR_MASK = 0x1<<31;

    /**
     * The UTM command has completed successfully
     */
    public static final int UTM_COMPLETE = 0;

    /**
     * The UTM command is in progress
     */
    private static final int UTM_IN_PROGRESS = 1;

    /**
     * The UTM Token has been issued, not complete
     */
    private static final int UTM_TOKEN_ISSUED = 2;

    /**
     * The UTM Token has been requested
     */
    private static final int UTM_TOKEN_REQUESTED = 3;

    /** SCSI status indicating that there was a check condition*/
    private static final int UTM_SCSI_CHECK_CONDITION = 0x00000002;

    /** The host tag is a automatically incremented number that is sent
     * with each request, and expected back along with the response. */
    private static int m_HostTag = 0;

    /** The number of bytes to print on a UTM trace */
    private static int TRACE_BUFFER_AMOUNT = 256;

    /** This hashtable is used to look up devices that are already opened,
     * based on their device name */
    private static Hashtable m_UTMHashTable = null;

    /** The amount of time to wait between polls for command completions */
    private int m_WaitTime = 0;

    /** The total amount of time waited */
    private int m_WaitTimeTotal = 0;

    /** The maximum amount of time to wait */
    private int m_MaxWaitTime = 0;

    /** The device handle (provided by the OS) to which operations are
     * performed (reads and writes).
     */
    private int m_Handle = -1;

    /** The UTM Device Descriptor for the UTM Device represented by the
     * UTM device.
     * <b>NOTE</b> This is null if the device was created from a device name.
     */
    private UTMDeviceDescriptor m_UTMDeviceDescriptor = null;

    /**
     * The shared entry from the table. read and write lock on it; it is unset for a diagnostic
     * instance.
     */
    private UTMDeviceHandle m_UTMDeviceHandle;

    /** The User friendly device name (e.g. /dev/rsda3 on Solaris) */
    private String m_UTMDeviceName;

    /**
     * When true, read and write use m_Handle directly, bypassing the shared entry.
     */
    private boolean m_IsDiagnosticMode = false;

    /**
     * This class represent the actual handle (handle OS view) that is
     * stored in the hashtable.
     */
    private class UTMDeviceHandle
    {
        String m_DeviceName;

        int m_DeviceHandle;

        /**
         * The number of UTMDevice instances sharing m_DeviceHandle. close releases the native
         * handle when this would reach zero.
         */
        int m_OpenCount;

        UTMDeviceHandle(String deviceName, int deviceHandle)
        {
            m_DeviceName = deviceName;

            m_DeviceHandle = deviceHandle;

            m_OpenCount = 1;
        }

        /**
         * This only adjusts the count; close decides when to release the native handle.
         */
        void decrementOpenCount()
        {
            m_OpenCount--;

            Trace.println(Trace.AGENT, "UTMDevice: decremented open count for " +
                                       m_DeviceName +
                                      " = " +
                                      m_OpenCount);
        }

        int getDeviceHandle()
        {
            return m_DeviceHandle;
        }

        int getOpenCount()
        {
            return m_OpenCount;
        }

        void incrementOpenCount()
        {
            m_OpenCount++;

            Trace.println(Trace.AGENT, "UTMDevice: incremented open count for " +
                                       m_DeviceName +
                                      " = " +
                                      m_OpenCount);
        }
    }

    /**
     * This creates a UTM Device - this is called with the UTMDeviceDescriptor
     * has been populated.  This opens the device.
     */
    public UTMDevice(UTMDeviceDescriptor device)
    throws IOException
    {
        // The library must load first, because open locks the table it creates.
        loadAgentLibrary();

        m_UTMDeviceDescriptor = device;

        m_UTMDeviceName = m_UTMDeviceDescriptor.getUTMDeviceName();

        open(m_UTMDeviceName);

        if (Trace.isTracing(Trace.AGENT))
        {
            Trace.println(Trace.AGENT, "UTMDevice: Opened device " +
                                     m_UTMDeviceDescriptor.getUTMDeviceName() +
                                     ": handle " + m_Handle);
        }
    }

    /**
     * This creates a UTM Device for a named candidate device and opens it,
     * without a UTM Device Descriptor.
     */
    public UTMDevice(String utmDeviceName)
    throws IOException
    {
        loadAgentLibrary();

        m_UTMDeviceDescriptor = null;

        // open uses this field as its key, so it must be set before the call.
        m_UTMDeviceName = utmDeviceName;

        if (Trace.isTracing(Trace.AGENT))
        {
            Trace.println(Trace.AGENT, "UTMDevice: constructor for UTM candidate " +
                                       m_UTMDeviceName);
        }

        open(m_UTMDeviceName);
    }

    /**
     * This is the special diagnostics UTM device constructor.
     * Bypassing the hashtable support, the device is opened natively.
     */
    public UTMDevice(String deviceName, boolean isDiagnosticMode)
    throws IOException
    {
        m_IsDiagnosticMode = isDiagnosticMode;

        Trace.println(Trace.AGENT, "UTMDevice: diagnostic mode constructor");

        loadAgentLibrary();

        m_UTMDeviceDescriptor = null;

        m_UTMDeviceName = deviceName;

        // A diagnostic instance is opened with nativeOpenx and never enters the table.
        if (isDiagnosticMode)
        {
            m_Handle = nativeOpenx(deviceName);
        }
        else
        {
            m_Handle = nativeOpen(deviceName);

            // This entry is private to the instance and is not put in the table.
            m_UTMDeviceHandle = new UTMDeviceHandle(deviceName, m_Handle);
        }
    }

    /**
     * Converts bytes to an int, starting at <i>startPosition</i>.
     *
     * @param byteArray is the array that the bytes will be obtained from
     * @param startPosition is the starting position from which to obtain bytes
     *
     * @return an integer constructed from 4 bytes in <i>byteArray</i>
     */
    public static int bytesToInt(byte[] byteArray, int startPosition)
    {
        // At least 4 bytes must remain from startPosition.
        if (byteArray.length-startPosition < 4)
        {
            throw new RuntimeException( "UTMDevice.bytesToInt() called with startPosition=" + startPosition + " and a buffer of length " + byteArray.length );
        }

        int answer = 0;

        // Big-endian: bytes 00 00 01 02 give 258. A first byte of 0x80 or above yields a negative
        // int.
        int i = startPosition+3;
        int shift = 0;

        while (i >= startPosition)
        {
            // The mask stops a signed byte from sign-extending; without it, 0xFF would set all
            // higher bits.
            answer += ((byteArray[i])&0xFF)<<shift;
            i--;
            shift += 8;
        }

        return answer;
    }

    /**
     * Close the UTM Device.  This closes the handle so that other applications
     * can open the device.
     */
    public void close()
    {
        Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Closing handle " + m_Handle);

        // The table only exists after a successful loadAgentLibrary.
        synchronized(m_UTMHashTable)
        {
            m_UTMDeviceHandle = (UTMDeviceHandle)m_UTMHashTable.get(m_UTMDeviceName);

            // With no entry for the name, as for a diagnostic instance, the handle is closed
            // directly.
            if (m_UTMDeviceHandle != null)
            {
                int openCount = m_UTMDeviceHandle.getOpenCount();

                openCount--;

                Trace.println(Trace.AGENT, "UTMDevice: openCount on " +
                                          m_UTMDeviceName + " = " + openCount );

                // The native handle is closed only by the last holder; the others just drop their
                // count.
                if (openCount <= 0)
                {
                    m_UTMDeviceHandle = (UTMDeviceHandle)m_UTMHashTable.remove(m_UTMDeviceName);

                    nativeClose(m_Handle);

                    m_Handle = -1;

                    Trace.println(Trace.AGENT, "UTMDevice: Removed hashtable entry for " +
                                               m_UTMDeviceName );
                }
                else
                {
                    m_UTMDeviceHandle.decrementOpenCount();

                    // The entry is already in the table, so this put leaves the mapping unchanged.
                    m_UTMHashTable.put(m_UTMDeviceName, m_UTMDeviceHandle);
                }
            }
            else
             nativeClose(m_Handle);

        }
    }

    /**
     * Copies the bytes that make up the xdr message in <i>xdrMessage</i>,
     * into the buffer <i>buffer</i> at the offset <i>startPosition</i>.
     */
    private void copyXDRMessage(XDRMessageIOV xdrMessage,
                                byte[]        buffer,
                                int           startPosition)
    {
        int bufIndex = 0;
        int len = 0;
        int messageSize = xdrMessage.getMessageSize();

        // Buffers are taken in order, and the last is used only up to messageSize. For 700 bytes
        // in 512-byte buffers, 512 bytes are copied, then 188.
        for (int i = 0; i < messageSize; bufIndex++, i += len)
        {
            byte[] bytes = xdrMessage.getBuffer(bufIndex);

            len = Math.min(bytes.length, messageSize - i);

            System.arraycopy(bytes, 0, buffer, i + startPosition, len);
        }
    }

    /**
     * Does a SCSI Inquiry on the device.
     */
    public void doSCSIInquiry(byte[] cdb, byte[] buffer, int buffersize)
    throws IOException, NoSuchAlgorithmException
    {
        nativeDoSCSIInquiry(m_Handle, cdb, buffer, buffersize);
    }

    /**
     * Executes a UTM transactions.  This consists of a sequence of block
     * writes and reads.  The first write always writes to a token location,
     * and this LBA is obtained by the UTM Device Descriptor for this UTM
     * device.<br>
     *
     * After the write is completed, a read of this same block is performed,
     * and the token issued by the controller is read.  The command is then
     * written to the token, and the token is read until the command
     * completes.  If the controller reports a check condition (not ready),
     * the whole sequence is retried.<br>
     *
     * The <i>xdrMessage</i> is an XDRMessageIOV, which contains dynamically
     * allocated buffers containing XDR formatted data.  Since UTM must
     * copy the data into static buffers, then write it out, the data is
     * wrapped quite a bit.  The <i>xdrMessage</i> will be unwrapped and
     * copied directly into the appropriate buffer part of the buffer
     * wrapped by the actual command. <br>
     *
     * The <i>timeout</i> parameter is used to determine how long to wait
     * for a command that takes a really long time.  It indicates how long
     * we'll wait for a slow response before returning.  This way the client
     * can determine when to timeout (and notify the user), since he may
     * very well not have any indication of what is happening on the other
     * end.
     */
    public XDRMessageIOV doUTMTransaction(XDRMessageIOV xdrMessage, int timeout)
    throws IOException, RPCError
    {
        // This needs a descriptor, since the token LBA comes from it, so only the descriptor
        // constructor produces an instance that can run this. The timeout is in seconds; above
        // 2147483 seconds, the product timeout*1000 overflows int.
        int tokenLBA = 0;
        int UTMStatus = 0;
        int dataLen = 0;
        int totalDataLen = 0;
        int hostTag = 0;

        byte[] utmReadData = new byte[UTMDevice.UTM_BLOCK_SIZE];

        byte[] userData = null;
        int readCount = 0;
        int token      = 0;

        /* The user has passed a timeout value, set it to the UTMDevice
         * class object.  The user passes it in seconds, and UTMDevice
         * uses milliseconds, so multiply it by 1000.
         */
        m_MaxWaitTime = timeout*1000;

        loadAgentLibrary();

        // The time elapsed waiting for the controller to be ready.
        int elapsedTime = 0;

        boolean controllerReady = true;

        // Each pass builds a whole new request. numBlocks rounds the message plus the 184-byte
        // command header up to whole blocks. A 328-byte message fills exactly one block
        // (328+184=512); a 329-byte message needs two.
        do
        {
            /* The format of a UTM command is:
             *
             * offset size           description
             * ------ ----      -----------------------
             *     0  128  magic cookie
             *   128    4  header
             *   132    2  command data length
             *   160    4  host tag
             *   164    4  LUN number
             *   184    *  command data
             */

            // this is the total size of the message
                int totalSize = xdrMessage.getMessageSize() +
                                UTMDevice.WRITE_COMMAND_DATA_OFFSET +
                                UTMDevice.UTM_BLOCK_SIZE - 1;

            // this is the number of BLOCKs of this total size
            int numBlocks = totalSize/UTMDevice.UTM_BLOCK_SIZE;

            // allocate the appropriate write buffer - the size of the message
            byte[] writeBuffer = new byte[UTMDevice.UTM_BLOCK_SIZE * numBlocks];

            // clear everything before the command data
            for(int i=0; i<UTMDevice.WRITE_COMMAND_DATA_OFFSET; i++)
             writeBuffer[i] = 0;

            // mark this command as a request in the UTM header
            UTMDevice.intTo4Bytes(UTMDevice.UTM_SYMBOL_REQUEST, writeBuffer, UTMDevice.WRITE_HEADER_OFFSET);

            // set the magic cookie
            UTMDevice.setAsciiBytes(UTMDevice.UTM_MAGIC_COOKIE, writeBuffer, UTMDevice.WRITE_MAGIC_COOKIE_OFFSET);

            // set the host tag (generated uniquely by UTMDevice)
            int tempTag = generateHostTag();

            // This tag only goes out with the token request. The command gets a fresh tag below,
            // and only that one is compared with the response.
            UTMDevice.intTo4Bytes(tempTag, writeBuffer, UTMDevice.WRITE_HOST_TAG_OFFSET);

            // set the string indicating to the controller FW that this is a request for a UTM Token
            UTMDevice.setAsciiBytes(UTM_TOKEN_REQUEST_STRING, writeBuffer, UTMDevice.WRITE_COMMAND_DATA_OFFSET);

            // get the LBA obtained at initial device identification time to write the token issue command to
            tokenLBA = m_UTMDeviceDescriptor.getUTMTokenLBA();

            // Only the first block of writeBuffer goes to the token LBA, even when numBlocks is
            // larger.
            if (Trace.isTracing(Trace.AGENT_FULL_DETAIL))
            {
                Trace.startGroup(Trace.AGENT_FULL_DETAIL);
                Trace.printf(Trace.AGENT_FULL_DETAIL, "UTMDevice: Issuing the token write command to block 0x%x", new Integer(tokenLBA));
                Trace.printBuffer(Trace.AGENT_FULL_DETAIL, "", writeBuffer);
                Trace.endGroup(Trace.AGENT_FULL_DETAIL);
            }
            else if (Trace.isTracing(Trace.AGENT_DETAIL))
            {
                Trace.startGroup(Trace.AGENT_DETAIL);
                Trace.printf(Trace.AGENT_DETAIL, "UTMDevice: Issuing the token write command to block 0x%x", new Integer(tokenLBA));
                Trace.printBuffer(Trace.AGENT_DETAIL, "", writeBuffer, 0, TRACE_BUFFER_AMOUNT);
                Trace.endGroup(Trace.AGENT_DETAIL);
            }

            // wait for the write to complete
            write( tokenLBA, writeBuffer, 1 );

            Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Token write complete");

            read( tokenLBA, utmReadData, 1);

            if (Trace.isTracing(Trace.AGENT_FULL_DETAIL))
            {
                Trace.startGroup(Trace.AGENT_FULL_DETAIL);
                Trace.printf(Trace.AGENT_FULL_DETAIL, "UTMDevice: Issued the token read command to block 0x%x", new Integer(tokenLBA));
                Trace.printBuffer(Trace.AGENT_FULL_DETAIL, "", utmReadData);
                Trace.endGroup(Trace.AGENT_FULL_DETAIL);
            }
            else if (Trace.isTracing(Trace.AGENT_DETAIL))
            {
                Trace.startGroup(Trace.AGENT_DETAIL);
                Trace.printf(Trace.AGENT_DETAIL, "UTMDevice: Issued the token read command to block 0x%x", new Integer(tokenLBA));
                Trace.printBuffer(Trace.AGENT_DETAIL, "", utmReadData, 0, TRACE_BUFFER_AMOUNT);
                Trace.endGroup(Trace.AGENT_DETAIL);
            }

            UTMStatus = UTMDevice.bytesToInt(utmReadData, UTMDevice.READ_UTM_STATUS_OFFSET);

            // The reply must be exactly UTM_TOKEN_ISSUED. Any other status aborts the transaction
            // without a retry; the not-ready retry exists only in the polling loop.
            if (UTMStatus != UTM_TOKEN_ISSUED)
            {
                Trace.printf(Trace.AGENT, "UTMDevice: No token issued, UTM Status = 0x%x", new Integer(UTMStatus));

                throw new IOException("UTMDevice: No token issued, UTM Status = " + UTMStatus);
            }

            // get the token value from read block
            token = UTMDevice.bytesToInt(utmReadData, UTMDevice.UTM_TOKEN_VALUE_OFFSET);

            // The token is used as the LBA for the command write, every poll and every further
            // reply read.
            Trace.printf(Trace.AGENT, "UTMDevice: Obtained token = 0x%x", new Integer(token));

            // Now write the command to the token LBA

            hostTag = generateHostTag();

            // The buffer is reused: the cookie and header stay, the tag is replaced, and the
            // command data overwrites the token request string from offset 184.
            UTMDevice.intTo4Bytes(hostTag, writeBuffer, UTMDevice.WRITE_HOST_TAG_OFFSET);

            copyXDRMessage(xdrMessage, writeBuffer, UTMDevice.WRITE_COMMAND_DATA_OFFSET);

            // The length field is 2 bytes, big-endian. Sizes above 65535 keep only their low 16
            // bits here, while the full message is still copied and written.
            UTMDevice.intTo2Bytes(xdrMessage.getMessageSize(),
                                   writeBuffer,
                                   UTMDevice.WRITE_LENGTH_OFFSET);

            if (Trace.isTracing(Trace.AGENT_FULL_DETAIL))
            {
                Trace.startGroup(Trace.AGENT_FULL_DETAIL);
                Trace.printf(Trace.AGENT_FULL_DETAIL, "UTMDevice: Issuing the write command to token 0x%x", new Integer(token));
                Trace.printBuffer(Trace.AGENT_FULL_DETAIL, "", writeBuffer);
                Trace.endGroup(Trace.AGENT_FULL_DETAIL);
            }
            else if (Trace.isTracing(Trace.AGENT_DETAIL))
            {
                Trace.startGroup(Trace.AGENT_DETAIL);
                Trace.printf(Trace.AGENT_DETAIL, "UTMDevice: Issuing the write command to token 0x%x", new Integer(token));
                Trace.printBuffer(Trace.AGENT_DETAIL, "", writeBuffer, 0, TRACE_BUFFER_AMOUNT);
                Trace.endGroup(Trace.AGENT_DETAIL);
            }

            // now perform the write to the token
            write( token, writeBuffer, numBlocks);

            Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Write command complete");

                // A first short wait before the first poll. It is counted in m_WaitTimeTotal
                // below, so the total starts at 10 ms.
                try
                {
                    Thread.sleep(UTM_DEFAULT_WAIT_TIME);
                }
                catch(Exception ignore)
                {
                }

            m_WaitTime = UTM_DEFAULT_WAIT_TIME;
            m_WaitTimeTotal = UTM_DEFAULT_WAIT_TIME;

            do
            {
                // Reset on every poll, so only a check condition on this read sends the outer loop
                // round again.
                controllerReady = true;

                read(token, utmReadData, 1);

                if (Trace.isTracing(Trace.AGENT_FULL_DETAIL))
                {
                    Trace.startGroup(Trace.AGENT_FULL_DETAIL);
                    Trace.printf(Trace.AGENT_FULL_DETAIL, "UTMDevice: Read block 0x%x", new Integer(token));
                    Trace.printBuffer(Trace.AGENT_FULL_DETAIL, "", utmReadData);
                    Trace.endGroup(Trace.AGENT_FULL_DETAIL);
                }
                else if (Trace.isTracing(Trace.AGENT_DETAIL))
                {
                    Trace.startGroup(Trace.AGENT_DETAIL);
                    Trace.printf(Trace.AGENT_DETAIL, "UTMDevice: Read block 0x%x", new Integer(token));
                    Trace.printBuffer(Trace.AGENT_DETAIL, "", utmReadData, 0, TRACE_BUFFER_AMOUNT);
                    Trace.endGroup(Trace.AGENT_DETAIL);
                }

                /* Check for a Check Condition, if the status returned is 2.
                 * Then the controller may probably not Ready.
                 */
                int interimScsiStatus = UTMDevice.bytesToInt(utmReadData, UTMDevice.READ_SCSI_STATUS_OFFSET);

                // The check condition is tested before the host tag and status, so a not-ready
                // reply is retried even if its tag does not match.
                if( interimScsiStatus == UTM_SCSI_CHECK_CONDITION)
                {
                    controllerReady = false;
                    // elapsedTime is declared outside the outer loop, so it keeps growing across
                    // restarts and only check conditions add to it. Each adds 1000 ms, so the
                    // 121st consecutive check condition finds 120000 and throws. In-progress waits
                    // are not counted here.
                    if (elapsedTime >=  UTM_NOT_READY_TIMEOUT)
                    {
                        AgentServer.appendMessage(AgentServer.STDOUT,
                                              AgentResource.getString("CONTROLLER_NOT_READY"));

                        throw new IOException("UTMDevice: Controller Not Ready TimeOut");
                    }

                    //Sleep for 1 sec.  Controller Not Ready usually clears with time.
                    try
                    {
                        Thread.sleep(UTM_NOT_READY_SLEEP_TIME);
                    }
                    catch(Exception ignore)
                    {
                    }
                    elapsedTime += UTM_NOT_READY_SLEEP_TIME;
                    Trace.println(Trace.AGENT, "UTMDevice: Controller Not Ready, retry the command");
                    // This break leaves only the polling loop. With controllerReady false, the
                    // outer loop starts over from a new token request with fresh host tags.
                    break;
                }

                //Verify the response corresponds to the sent cmd.
                if (hostTag != UTMDevice.bytesToInt(utmReadData, UTMDevice.READ_HOST_TAG_OFFSET))
                {
                    // A mismatched tag aborts the transaction; it is not retried.
                    Trace.printf(Trace.AGENT, "UTMDevice: Host tag mismatch on read of block 0x%x", new Integer(token));

                    throw new IOException("UTMDevice: Host tag mismatch");
                }

                //Verify the response status is zero.
                UTMStatus = UTMDevice.bytesToInt(utmReadData, UTMDevice.READ_UTM_STATUS_OFFSET);

                // Bit 31 set makes the status negative, so it can never equal UTM_COMPLETE or
                // UTM_IN_PROGRESS. Such a status is only traced here and always ends at the throw
                // below.
                if ((UTMStatus & UTM_ERROR_MASK) != 0)
                {
                    Trace.printf(Trace.AGENT, "UTMDevice: Error bit is set, status = 0x%x", new Integer(UTMStatus));
                }

                if( UTMStatus == UTM_IN_PROGRESS)
                {
                    Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Command is still in progress");

                    // readRetryWait throws once the accumulated wait reaches m_MaxWaitTime.
                    readRetryWait();
                }
                else if (UTMStatus == UTM_COMPLETE)
                {
                    Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Command is complete.");
                }
                else
                {
                    Trace.printf(Trace.AGENT, "UTMDevice: Status = 0x%x, Error bit is not set, but command neither complete nor in progress", new Integer(UTMStatus));

                    // This also catches UTM_TOKEN_ISSUED, UTM_TOKEN_REQUESTED and any status with
                    // the error bit set.
                    throw new IOException("UTMDevice: UTM read status = " + UTMStatus);
                }
            }
            while (UTMStatus == UTM_IN_PROGRESS);

            Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Controller ready is " + controllerReady);

        }
        while( !controllerReady );


        // Both loops have ended, so utmReadData holds the block with the completed status, and the
        // reply starts in it.
        XDRMessageIOV finalResult = new XDRMessageIOV();

        totalDataLen = UTMDevice.bytesToInt(utmReadData, UTMDevice.READ_DATA_LENGTH_OFFSET);
        // The first block carries at most 512 - 52 = 460 data bytes. For a 1000-byte reply, 460
        // come from here and 540 remain.
        dataLen = Math.min(totalDataLen, UTMDevice.UTM_BLOCK_SIZE - UTMDevice.READ_DATA_OFFSET);
        userData = new byte[dataLen];

        for(int i=0; i<dataLen; i++)
            userData[i] = utmReadData[UTMDevice.READ_DATA_OFFSET+i];

        // readCount is the number of valid bytes in the buffer handed to addLastBuffer. If no
        // further reads are needed, that buffer is the first-block data.
        readCount = dataLen;

        // the bytes that did not fit in the first block
        int readLength = totalDataLen - dataLen;

        while (readLength > 0)
        {
            // A buffer is added as full only once another one follows. The final one goes in
            // through addLastBuffer with its valid byte count.
            finalResult.addFullBuffer(userData);

            // Now perform the reads necessary to obtain the result
            readCount = Math.min(readLength, UTM_MAX_BYTES_TO_READ);
            // A chunk is at most 131072 bytes, which is 256 blocks, rounded up to whole blocks.
            // 540 bytes need (540+511)/512 = 2 blocks, or 1024 bytes.
            int readBlocks = (readCount+UTMDevice.UTM_BLOCK_SIZE-1) / UTMDevice.UTM_BLOCK_SIZE;

            userData = new byte[readBlocks * UTMDevice.UTM_BLOCK_SIZE];

            Trace.println(Trace.AGENT, "UTMDevice: length remaining = " + readLength + " bytes, need to read " + readBlocks + " blocks");

            // Every chunk is read from the same token LBA.
            read( token, userData, readBlocks );

            if (Trace.isTracing(Trace.AGENT_FULL_DETAIL))
            {
                Trace.startGroup(Trace.AGENT_FULL_DETAIL);
                Trace.printBuffer(Trace.AGENT_FULL_DETAIL, "UTMDevice: Data read", userData);
                Trace.endGroup(Trace.AGENT_FULL_DETAIL);
            }
            else if (Trace.isTracing(Trace.AGENT_DETAIL))
            {
                Trace.startGroup(Trace.AGENT_DETAIL);
                Trace.printBuffer(Trace.AGENT_DETAIL, "UTMDevice: Data read", userData, 0, TRACE_BUFFER_AMOUNT);
                Trace.endGroup(Trace.AGENT_DETAIL);
            }

            readLength -= readCount;
        }

        // The last buffer may extend past readCount into block padding; only readCount bytes count
        // as reply data.
        finalResult.addLastBuffer(userData, readCount);

        Trace.println(Trace.AGENT, "UTMDevice: Built reply, length " + finalResult.getMessageSize());

        return finalResult;
    }

    /**
     * Generates a unique host tag for a new UTM request.  The host
     * tag is sent with the request and received with the response so
     * that the response can be verified for request-to-response
     * correlation.
     */
    public synchronized static int generateHostTag()
    {
        // Synchronized, so concurrent transactions get distinct tags. The first tag is 1; after
        // Integer.MAX_VALUE it wraps to negative values, which still compare by equality.
        m_HostTag++;

        return m_HostTag;
    }

    /**
     * Iterates through all UTM device candidates, determining those that
     * are valid UTM LUNs.  Those that are valid are returned in an array -
     * one entry in the array is one UTMDeviceDescriptor.
     */
    public static UTMDeviceDescriptor[] getAllUTMDevices()
    throws IOException
    {
        // One buffer serves all candidates. isUTMDevice overwrites it each time, so the fields
        // below are read right after a true result.
        byte[] utmSignatureBuffer = new byte[UTMDevice.UTM_BLOCK_SIZE];

        UTMDeviceDescriptor utmDevice = null;

        Vector devices = new Vector();

        int tokenLBA = 0;
        int numIOBlocks = 0;
        Object[] messageArgs = new Object[2];

        loadAgentLibrary();

        String[] deviceCandidates = nativeGetAllUTMDeviceCandidates();

        Trace.println( Trace.AGENT, "UTMDevice: There are " + deviceCandidates.length + " Device Candidates" );

        for (int i = 0; i < deviceCandidates.length; i++)
        {
            if (isUTMDevice(deviceCandidates[i], utmSignatureBuffer) == true)
            {
                // The token LBA and the max I/O blocks are 4-byte big-endian fields at unaligned
                // offsets 93 and 97.
                tokenLBA = bytesToInt( utmSignatureBuffer, UTM_TOKEN_ACCESS_LBA_OFFSET );

                Trace.printf( Trace.AGENT, "UTMDevice " +
                                          deviceCandidates[i] +
                                          ": Token LBA = 0x%x",
                                          new Integer(tokenLBA));

                numIOBlocks = bytesToInt( utmSignatureBuffer, UTM_MAX_IO_BLOCKS_OFFSET );

                Trace.println( Trace.AGENT, "UTMDevice " +
                               deviceCandidates[i] +
                               ": Max I/O Blocks = " +
                               numIOBlocks );

                messageArgs[0] = deviceCandidates[i];
                messageArgs[1] = AgentResource.getString("ACTIVATING");

                AgentServer.appendMessage(AgentServer.STDOUT,
                                          MessageFormat.format(AgentResource.getString("DISPLAY_MSG"),
                                                               messageArgs));

                utmDevice = new UTMDeviceDescriptor(deviceCandidates[i],
                                                    tokenLBA,
                                                    numIOBlocks);

                devices.addElement(utmDevice);
            }
            else
            {
                messageArgs[0] = deviceCandidates[i];
                messageArgs[1] = AgentResource.getString("SKIPPING");

                AgentServer.appendMessage(AgentServer.STDOUT,
                                          MessageFormat.format(AgentResource.getString("DISPLAY_MSG"),
                                                               messageArgs));
            }
        }

        Trace.println(Trace.AGENT, "UTMDevice: There are " + devices.size() + " UTM LUNS");

        // get the devices into a UTMDeviceDescriptor[]
        UTMDeviceDescriptor[] allDevices = new UTMDeviceDescriptor[devices.size()];
        // The result is empty, not null, when no candidate qualifies.
        devices.copyInto(allDevices);

        return allDevices;
    }

    /**
     * Asks the native layer for the OS device name of a LUN.
     */
    public String getOSNameForLUN(int lun, String hostName, String scsiDriveLetter)
    {
        Trace.println(Trace.AGENT_DETAIL, "UTMDevice: calling getOSNameForLUN ");
        return nativeGetOSNameForLUN(lun, hostName, scsiDriveLetter);
    }

    /**
     * Returns the UTM Device Descriptor, or null if the device was created
     * from a device name.
     */
    public UTMDeviceDescriptor getUTMDeviceDescriptor()
    {
        return m_UTMDeviceDescriptor;
    }

    /**
     * Puts the lowest 2 bytes of <i>integerToConvert</i> into <i>byteArray</i>,
     * starting at position <i>startPosition</i>.
     */
    public static void intTo2Bytes(int intToConvert, byte[] byteArray, int startPosition)
    {
        if (byteArray.length-startPosition < 2)
        {
            throw new RuntimeException( "UTMDevice.intTo2Bytes() called with startPosition=" + startPosition + " and a buffer of length " + byteArray.length );
        }

        // Big-endian low 16 bits: 70000 (0x11170) is written as 0x11 0x70.
        byteArray[startPosition]   = (byte)((intToConvert >> 8) & 0xFF);
        byteArray[startPosition+1] = (byte)((intToConvert     ) & 0xFF);
    }

    /**
     * Puts all bytes of <i>integerToConvert</i> into <i>byteArray</i>,
     * starting at position <i>startPosition</i>.
     */
    public static void intTo4Bytes(int intToConvert, byte[] byteArray, int startPosition)
    {
        if (byteArray.length-startPosition < 4)
        {
            throw new RuntimeException( "UTMDevice.intTo4Bytes() called with startPosition=" + startPosition + " and a buffer of length " + byteArray.length );
        }

        // Big-endian: 258 is written as 00 00 01 02.
        byteArray[startPosition]   = (byte)((intToConvert >> 24) & 0xFF);
        byteArray[startPosition+1] = (byte)((intToConvert >> 16) & 0xFF);
        byteArray[startPosition+2] = (byte)((intToConvert >> 8 ) & 0xFF);
        byteArray[startPosition+3] = (byte)((intToConvert      ) & 0xFF);
    }

    /**
     * Determines if the named device is a valid UTM device.  It does this
     * by determining if the signature block contains the signature string
     * and the LUN status is zero.  The signature block is left in
     * <i>utmSignatureBuffer</i> for the caller.
     */
    public static boolean isUTMDevice(String deviceToLookAt, byte[] utmSignatureBuffer)
    throws IOException
    {
        int UTMStatus = 0;
            UTMDevice utmDevice = null;

            try
            {
                // This goes through the shared table, so an already open device only gains a
                // count, which the close below gives back.
                utmDevice = new UTMDevice( deviceToLookAt );

                // Block 512 starts at byte 262144, and the buffer must hold at least 512 bytes.
                utmDevice.read(UTMDevice.UTM_SIGNATURE_BLOCK, utmSignatureBuffer, 1);

                if (Trace.isTracing(Trace.AGENT_FULL_DETAIL))
                {
                    Trace.startGroup(Trace.AGENT_FULL_DETAIL);
                    Trace.println(Trace.AGENT_FULL_DETAIL, "UTMDevice: Attempted to read Signature Block");
                    Trace.printBuffer(Trace.AGENT_FULL_DETAIL, "", utmSignatureBuffer);
                    Trace.endGroup(Trace.AGENT_FULL_DETAIL);
                }
                else if (Trace.isTracing(Trace.AGENT_DETAIL))
                {
                    Trace.startGroup(Trace.AGENT_DETAIL);
                    Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Attempted to read Signature Block");
                    Trace.printBuffer(Trace.AGENT_DETAIL, "", utmSignatureBuffer, 0, TRACE_BUFFER_AMOUNT);
                    Trace.endGroup(Trace.AGENT_DETAIL);
                }
            }
            catch (IOException e)
            {
                // This is null when opening itself failed, so there is nothing to close.
                if (utmDevice != null)
                {
                    utmDevice.close();
                }

                Trace.println(Trace.AGENT_DETAIL, "UTMDevice: IOException reading device, so device is not a UTM lun");

                // if we couldn't read a sector, this cannot be a UTM device.
                return false;
            }

            utmDevice.close();

            // if the signature string does not exist here,
            // then this aint a UTM device.
            String signatureOnDisk = new String(utmSignatureBuffer,
                                                UTM_SIGNATURE_STRING_OFFSET,
                                                UTM_SIGNATURE_STRING.length() );

            // A failure while tracing does not change the result.
            try
            {
                Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Device signature = " +
                                           Trace.bytesToString(signatureOnDisk.getBytes()).toUpperCase());
            }
            catch (Exception e)
            {
                Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Exception in converting signature bytes to string.");
            }

            Trace.println(Trace.AGENT_DETAIL, "UTMDevice: UTM    signature = " +
                                       Trace.bytesToString(UTM_SIGNATURE_STRING.getBytes()).toUpperCase());

            // The signature must match all 33 characters at offsets 52 to 84.
            if (!signatureOnDisk.equals(UTM_SIGNATURE_STRING))
            {
                return false;
            }

            UTMStatus = UTMDevice.bytesToInt( utmSignatureBuffer, UTM_LUN_STATUS_OFFSET );

            // Only a LUN status of exactly zero is accepted.
            if( UTMStatus != 0 )
            {
                Trace.println(Trace.AGENT, "UTMDevice " +
                                           deviceToLookAt + ": LUN Status = " +
                                           UTMStatus + ", skipping");

                return false;
            }

        return true;
    }

    /**
     * Loads the SMagent shared library once and creates the table of
     * opened devices.
     */
    public static synchronized void loadAgentLibrary()
    {
        if (!m_LoadAgentLibrary)
        {
            return;
        }

        try
        {
            Trace.println(Trace.AGENT, "Attempting to load the SMagent library.");

            System.loadLibrary("SMagent");

            Trace.println(Trace.AGENT, "Successfully loaded the SMagent library.");

            // The table is created only together with a successful load, so open and close need
            // that first.
            m_UTMHashTable = new Hashtable();

            m_LoadAgentLibrary = false;
        }
        catch (Throwable e)
        {
            // Throwable is caught so that a missing library, which raises an Error rather than an
            // exception, does not escape this method.
            Trace.println(Trace.AGENT, "Error loading library SMagent. Exception was: " + e.getMessage());
        }
    }

    private native void nativeClose(int handle);

    private native void nativeDoSCSIInquiry(int handle,
                                            byte[] cdb,
                                            byte[] buffer,
                                            int buffersize)
    throws IOException, NoSuchAlgorithmException;


    public static native String[] nativeGetAllDiskDevices()
    throws IOException;

    public static native String[] nativeGetAllUTMDeviceCandidates()
    throws IOException;

    private native String nativeGetOSNameForLUN( int LUN, String hostName, String scsiDriveLetter);

    private native int nativeOpen(String deviceName)
    throws IOException;

    private native int nativeOpenx(String deviceName)
    throws IOException;

    /**
     * The int LBA from read and write is widened to long here.
     */
    private native void nativeRead(int handle, long location, byte[] bytes, int numblocks)
    throws IOException;

    private native void nativeWrite(int handle, long location, byte[] bytes, int numblocks)
    throws IOException;

    /**
     * This series of operations does the following: <br>
     *
     *     if the hashtable contains the device<br>
     *         reuse its handle and increment its open count<br>
     *     else<br>
     *         open the device natively and add it to the hashtable<br>
     * <br><br>
     * This is to prevent already opened devices from being opened again.
     */
    public void open(String deviceName)
    throws IOException
    {
        Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Opening device " + deviceName);

        // Lookup, native open and insertion happen under one lock, so two instances cannot both
        // natively open the same name.
        synchronized(m_UTMHashTable)
        {
            // The key is the field m_UTMDeviceName, not the argument. The constructors set it to
            // the same name before calling open.
            m_UTMDeviceHandle = (UTMDeviceHandle)m_UTMHashTable.get(m_UTMDeviceName);

            if (m_UTMDeviceHandle != null)
            {
                if (Trace.isTracing(Trace.AGENT_DETAIL))
                {
                    Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Pseudo-open on device " +
                                               deviceName);
                }

                m_Handle = m_UTMDeviceHandle.getDeviceHandle();

                m_UTMDeviceHandle.incrementOpenCount();

                // Hashtable.put returns the previous mapping, which is this same object, so the
                // field still refers to the shared entry.
                m_UTMDeviceHandle = (UTMDeviceHandle)m_UTMHashTable.put(m_UTMDeviceName,
                                                                        m_UTMDeviceHandle);
            }
            else
            {
                if (Trace.isTracing(Trace.AGENT_DETAIL))
                {
                    Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Device open on device " +
                                               deviceName);
                }

                try
                {
                    m_Handle = nativeOpen(deviceName);
                }
                catch (IOException e)
                {
                    // Over 200 table entries, an extra message is shown before the failure is
                    // reported.
                    if (m_UTMHashTable.size() > 200)
                    {
                        AgentServer.appendMessage(AgentServer.STDERR,
                                              AgentResource.getString("TOO_MANY_OPEN_DEVICES"));
                    }

                    // Callers only ever see NATIVE_EXCEPTION; the native message is dropped.
                    throw new IOException(NATIVE_EXCEPTION);
                }

                m_UTMDeviceHandle = new UTMDeviceHandle(m_UTMDeviceName, m_Handle);

                m_UTMHashTable.put(m_UTMDeviceName, m_UTMDeviceHandle);
            }
        }
    }

    /**
     * Performs a native read of <i>numblocks</i> blocks starting at
     * <i>lbaNum</i>.
     */
    public void read(int lbaNum, byte [] returnBuffer, int numblocks)
    throws IOException
    {
        try
        {
            // Diagnostic instances have no shared entry and use their own handle without a lock.
            if (!m_IsDiagnosticMode)
            {
                // Instances that share a native handle lock on the same entry, so their individual
                // reads and writes do not interleave.
                synchronized(m_UTMDeviceHandle)
                {
                    // The handle is refreshed from the shared entry before every read.
                    m_Handle = m_UTMDeviceHandle.getDeviceHandle();

                    nativeRead(m_Handle, lbaNum, returnBuffer, numblocks);
                }
            }
            else
            {
                nativeRead(m_Handle, lbaNum, returnBuffer, numblocks);
            }
        }
        catch(IOException e)
        {
            // Any native IOException surfaces with only the NATIVE_EXCEPTION message.
            throw new IOException(NATIVE_EXCEPTION);
        }
    }

    /**
     * Perform the wait for a read, in the UTM Command polling loop
     */
    private void readRetryWait()
    throws IOException
    {
            // The total is checked before sleeping. With a timeout of 0, the first in-progress
            // reply throws, because the total already starts at 10.
            if (m_WaitTimeTotal >= m_MaxWaitTime)
            {
                Trace.println(Trace.AGENT, "UTMDevice: Waited " + m_WaitTimeTotal +
                                           " ms but UTM command never completed.");

                throw new IOException("UTMDevice: UTM command timeout");
            }

            try
            {
                Thread.sleep(m_WaitTime);
            }
            catch(Exception ignore)
            {
            }

            m_WaitTimeTotal += m_WaitTime;

            Trace.println(Trace.AGENT_DETAIL, "UTMDevice: Waited " + m_WaitTime +
                                       " ms. for command to complete, total time " +
                                       m_WaitTimeTotal);

            // The delay grows by 200 ms per in-progress poll: 10, 210, 410, 610 and so on. After
            // the initial 10 ms, the totals run 20, 230, 640, 1250.
            m_WaitTime += UTM_DEFAULT_WAIT_TIME_INCREMENT;

            // 10 + 200*25 = 5010 passes the cap, so from the 25th wait on every poll sleeps 5000
            // ms.
            if (m_WaitTime > UTM_DEFAULT_MAX_POLL_DELAY)
            {
                m_WaitTime = UTM_DEFAULT_MAX_POLL_DELAY;
            }
    }

    /**
     * Inserts the String <i>stringToWrite</i> into buffer <i>byteArray</i>
     * starting at <i>startPosition</i>.
     */
    public static void setAsciiBytes(String stringToWrite, byte[] byteArray, int startPosition )
    {
        int stringLength = stringToWrite.length();

        // Text that would run past the buffer is cut off, and no terminator is added. The magic
        // cookie is 128 characters, filling offsets 0 to 127 up to the header.
        if (stringLength + startPosition > byteArray.length)
        {
            stringLength = byteArray.length - startPosition;
        }

        for(int i=0; i<stringLength; i++)
        {
            // Each char keeps only its low 8 bits.
            byteArray[startPosition+i] = (byte)(stringToWrite.charAt(i));
        }
    }

    /**
     * Performs a native write of <i>numblocks</i> blocks starting at
     * <i>lbaNum</i>.
     */
    public void write(int lbaNum, byte [] writeBuffer, int numblocks)
    throws IOException
    {
        try
        {
            if (!m_IsDiagnosticMode)
            {
                synchronized(m_UTMDeviceHandle)
                {
                    m_Handle = m_UTMDeviceHandle.getDeviceHandle();

                    nativeWrite(m_Handle, lbaNum, writeBuffer, numblocks);
                }
            }
            else
            {
                nativeWrite(m_Handle, lbaNum, writeBuffer, numblocks);
            }
        }
        catch (Exception e)
        {
            // Any exception, not only IOException, is turned into an IOException with the
            // NATIVE_EXCEPTION message.
            throw new IOException(NATIVE_EXCEPTION);
        }
    }
}
