/*
 * Discovers storage devices reachable from the host and prints one formatted line per identified
 * volume, built from a chain of SCSI INQUIRY requests. main lists candidate disk devices through
 * the native library and opens each one as a UTMDevice. It then tries a standard inquiry natively.
 * If the native layer throws NoSuchAlgorithmException, a flag switches this and every later
 * candidate to performInquiryThruUTM, which wraps each request in a 512-byte UTM message through
 * getInquiryDataThruUTM and walks LUNs 0 to 255; otherwise performNativeInquiry reads the single
 * device. Both routines check the HW, FW and SW page stamps, decode ownership, labels, LUN, WWN
 * and slot from later pages, and close the device. The process exits with 1 when no candidate is
 * valid and with 0 otherwise.
 */
package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.symbol.UnicodeTranslator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

public class DeviceIdentifier
{
  /**
   * Opcode written to CDB byte 0 of every request here. Per the SCSI six-byte layout used
   * throughout, byte 1 carries the EVPD flag, byte 2 the page code and byte 4 the allocation
   * length.
   */
  public static final int STD_INQUIRY = 0x12 ;
  /**
   * 36 bytes cover offsets 0 to 35, enough for the product id at 16 to 30 and the three revision
   * characters at 33 to 35.
   */
  public static final int STD_INQUIRY_LENGTH =  36 ;

  /**
   * Each page code is paired with the buffer size that is also written to CDB byte 4 as the
   * allocation length, so every length must fit in one byte; the largest used is 255.
   */
  public static final int HW_VERSION_VPD_PAGE = 0xc0 ;
  public static final int HW_VERSION_VPD_PAGE_LENGTH = 158 ;
  public static final int FW_VERSION_VPD_PAGE = 0xc1 ;
  public static final int FW_VERSION_VPD_PAGE_LENGTH = 255 ;
  public static final int SW_VERSION_VPD_PAGE = 0xc2 ;
  public static final int SW_VERSION_VPD_PAGE_LENGTH = 255 ;

  /**
   * Requested only when the revision level compares at or above MOJAVE_REV_LEVEL; its stamp is
   * three bytes long, not four.
   */
  public static final int VAC_VPD_PAGE = 0xc9 ;
  public static final int VAC_VPD_PAGE_LENGTH = 47 ;

  /**
   * Byte 29 of this page holds the slot value that is compared against CONTROLLER_A_SLOT.
   */
  public static final int SBS_VPD_PAGE = 0xc4 ;
  public static final int SBS_VPD_PAGE_LENGTH = 31 ;

  /**
   * Largest page used; the LUN read at LUN_OFFSET 167 spans eight bytes ending at 174, inside the
   * 255-byte buffer.
   */
  public static final int EXTENDED_ID_PAGE = 0xc8 ;
  public static final int EXTENDED_ID_PAGE_LENGTH = 255 ;

  /**
   * Written to CDB byte 1 to ask for a vital product data page instead of standard inquiry data.
   */
  public static final int EVPD_ON = 1 ;
  /**
   * Inclusive upper bound of the LUN loop in performInquiryThruUTM, so 256 LUNs (0 to 255) are
   * tried per UTM device.
   */
  public static final int MAX_LUN_SUPPORTED = 0xFF ;

  /**
   * Offsets into the 36-byte standard inquiry. A nonzero byte at OWNEDLUN_OFFSET makes the UTM
   * path skip that LUN, and the 15-byte product id has exactly the 15 characters of
   * UNIVERSALXPORT, so equals compares the whole field.
   */
  public static final int OWNEDLUN_OFFSET   = 0 ;
  public static final int PRODUCTID_OFFSET  = 16 ;
  public static final int PRODUCTID_LENGTH  = 15 ;
  public static final int SLOT_ID_OFFSET    = 28 ;

  /**
   * The revision is read from PRODUCT_REV_LEVEL_OFFSET + 1 for LENGTH - 1 bytes, so bytes 33 to
   * 35. It is compared as a string with MOJAVE_REV_LEVEL, so the order is lexicographic: "410"
   * passes and "400" does not.
   */
  private static final int PRODUCT_REV_LEVEL_OFFSET = 32;
  private static final int PRODUCT_REV_LEVEL_LENGTH = 4;
  private static final String MOJAVE_REV_LEVEL = "401";

  /**
   * Product id that marks the UTM LUN itself. That LUN gets a resource name, no ownership and no
   * path, and an empty controller column.
   */
  public static final String UNIVERSALXPORT = "Universal Xport" ;

  /**
   * Every version page checked here must carry its stamp at bytes 4 to 7, or 4 to 6 for the
   * three-byte VAC stamp; a mismatch rejects the LUN or the device.
   */
  public static final int STAMP_OFFSET       = 4 ;
  public static final int STAMP_LENGTH       = 4 ;
  public static final int VAC_STAMP_LENGTH   = 3 ;
  public static final String S4HWSTAMP        = "hwr4";
  public static final String S4FWSTAMP        = "fwr4";
  public static final String S4SWSTAMP        = "swr4";
  public static final String VACCSTAMP        = "vac";

  /**
   * Offsets into the extended id page. Each label and the unique id is a length byte followed
   * directly by its data, so the volume label length sits at 28 and its bytes start at 29.
   * LUN_OFFSET marks an eight-byte big-endian value.
   */
  public static final int VOLUNIQUEIDLENGTH_OFFSET = 11 ;
  public static final int VOLUNIQUEID_OFFSET     = 12 ;
  public static final int VOLUSRLABELLENGTH_OFFSET  = 28 ;
  public static final int VOLUSRLABEL_OFFSET        = 29 ;
  public static final int SAUSRLABELLENGTH_OFFSET  = 106 ;
  public static final int SAUSRLABEL_OFFSET        = 107 ;
  public static final int LUN_OFFSET               = 167 ;

  /**
   * Offsets into the VAC page: bit 0 of byte 8 is the ownership flag, and the low nibble of byte 9
   * is the path priority that is compared with PREFERRED_PATH and ALT_PATH.
   */
  public static final int   VOLOWNED_OFFSET     = 8 ;
  public static final int   VOLOWNED_MASK       = 0x01 ;
  public static final int   VOLPREFPATHPRIORITY_OFFSET = 9 ;
  public static final int   VOLPREFPATHPRIORITY_MASK   = 0x0f ;
  /**
   * Indexed by a nibble value 0 to 15 and yields its lowercase hex digit; used by toHexNoSpaces.
   */
  private static String [] m_HexTable = { "0", "1" , "2" , "3" , "4" , "5" , "6" , "7" , "8" ,
                                         "9", "a" , "b" , "c" , "d" , "e" , "f" };


  /**
   * Compared with byte 29 of the SBS page. Any other value is labelled as controller B in the
   * output.
   */
  private static final byte CONTROLLER_A_SLOT               = 0x31;
  private static final byte CONTROLLER_B_SLOT               = 0x32;
 /**
  This defines the sleep time between polls for data...
  */
  private static final int SLEEPTIMEINCREMENT = 100;
  /**
   * Upper bound on the accumulated polling sleep in getInquiryDataThruUTM; polling ends with an
   * IOException once the running total exceeds it.
   */
  private static final int SLEEPTIMEMAX = 2000;
  
  /**
   * Internal codes that select the path text (column 5) and the ownership text (column 7). Only 1
   * and 2 are matched against the decoded nibble, so the negative path codes, cast to byte, always
   * give an empty path column. OWNER_NA likewise gives an empty ownership column, while
   * OWNER_UNKNOWN gives the unavailable text.
   */
  private static final int PREFERRED_PATH         = 0x01,
                           ALT_PATH               = 0x02,
                           UNKNOWN_PATH           = -1,
                           PATH_NA                = -2,
                           CLT_OWNED = 1,
                           CLT_NOT_OWNED = 0,
                           OWNER_UNKNOWN = -1,
                           OWNER_NA = -2;
  /**
  * Defines the trace instance
  */
  private static Trace m_Trace = Trace.getTrace();

  /**
   * Holds no state; all the work is done by the static methods.
   */
  public DeviceIdentifier ()
  {
    // Empty Constructor
  }


  /**
   * Reads eight bytes starting at startPosition as an unsigned big-endian value, and throws a
   * RuntimeException when fewer than eight bytes remain in the array.
   */
  private static long bytesToLong(byte [] array, int startPosition)
  {
    long unsignedInteger = 0;
    if (array.length - startPosition < Long.SIZE/Byte.SIZE)
    {
      throw new RuntimeException("DeviceIdentifier.bytesToLong() called " +
                                 "with startPosition=" + startPosition +
                                 " and a buffer of length " + array.length);
    }
    // Access the bytes starting from the far right of the given
    // startPosition
    for (int i = startPosition + (Long.SIZE/Byte.SIZE) - 1, j = 0 ;
        i >= startPosition ; j+=8, i--)
    {
      // i walks from the last of the eight bytes back to startPosition while j grows by 8, and the
      // 0xFF mask stops a negative byte from sign-extending. For example, bytes 00 00 00 00 00 00
      // 01 02 give 0x0102 = 258.
      unsignedInteger += (((long)array[i] & 0xFF) << j);
    }
    return unsignedInteger;
  }

  /**
   * Sends one six-byte CDB to the given LUN through UTM tokens and copies the reply into
   * inquiryData. It runs two exchanges in order. First it asks the fixed starting token for a
   * token value, and that answer replaces TOKEN; then it writes the inquiry to the returned token
   * and polls it for the reply. Throws IOException on device I/O failure, on no completion within
   * the polling limit, or on a nonzero SCSI status.
   */
  public static void getInquiryDataThruUTM
    (String devName, byte [] cdb, byte [] inquiryData,
    UTMDevice myUTMDevice, int lun) throws IOException
  {
    // Outgoing headers and replies are both fixed 512-byte messages. Copying the reply from offset
    // 52 needs inquiryData.length + 52 to be at most 512, which holds for the largest 255-byte
    // page (307).
    final int UTM_HEADER_SIZE = 512;
    // Running total of polling sleep in milliseconds, checked against SLEEPTIMEMAX.
    int WAITTIME = 0;
    byte [] mtuHeaderBytes = new byte [UTM_HEADER_SIZE];
    byte [] mtuUTMReturnMessage  = new byte [UTM_HEADER_SIZE];

    // Initialize byte arrays
    for (int i = 0; i < UTM_HEADER_SIZE; i++)
    {
      mtuHeaderBytes [i] =  (byte)0 ;
      mtuUTMReturnMessage [i]   =  (byte)0 ;
    }

    // Set the UTM header
    UTMDevice.setAsciiBytes (UTMDevice.UTM_MAGIC_COOKIE,
                             mtuHeaderBytes, 0);
    // A freshly generated host tag is stamped into each outgoing header, here and again for the
    // inquiry message.
    UTMDevice.intTo4Bytes (UTMDevice.generateHostTag(), mtuHeaderBytes, UTMDevice.WRITE_HOST_TAG_OFFSET);
    UTMDevice.setAsciiBytes ("Get UTM Token Value", mtuHeaderBytes, UTMDevice.WRITE_COMMAND_DATA_OFFSET);

    // Get the UTM token value
    int TOKEN = 0x201 ;
        // This request goes to the fixed starting token; the reply read next holds the token value
        // that the inquiry needs.
        myUTMDevice.write (TOKEN,
                           mtuHeaderBytes,
                           1);

        // sleep 10 ms
        try { Thread.sleep (UTMDevice.UTM_DEFAULT_WAIT_TIME); } catch ( Exception e) { }

        myUTMDevice.read (TOKEN,
                          mtuUTMReturnMessage,
                          1);
        // TOKEN is overwritten here, so the inquiry write and every status read below go to the
        // token the device returned. Reordering these steps would send the inquiry to the starting
        // token instead.
        TOKEN = UTMDevice.bytesToInt (mtuUTMReturnMessage, UTMDevice.UTM_TOKEN_VALUE_OFFSET);

        // Inquiry the LUN
        mtuHeaderBytes = new byte [UTM_HEADER_SIZE];
        // New buffers keep every field of the token exchange out of the inquiry message.
        mtuUTMReturnMessage  = new byte [UTM_HEADER_SIZE];

        // Initialize byte arrays
        for (int i = 0; i < UTM_HEADER_SIZE; i++)
        {
          mtuHeaderBytes [i] =  (byte)0 ;
          mtuUTMReturnMessage [i]   =  (byte)0 ;
        }

        // Build the UTM header
        UTMDevice.setAsciiBytes (UTMDevice.UTM_MAGIC_COOKIE,
                                 mtuHeaderBytes, 0);
        UTMDevice.intTo4Bytes (UTMDevice.generateHostTag(), mtuHeaderBytes,
                               UTMDevice.WRITE_HOST_TAG_OFFSET);

        // UTM Inquiry Header
        mtuHeaderBytes [168] = cdb [0] ;
        // Header bytes 168 to 173 receive the six CDB bytes unchanged, so the cdb passed in must
        // have at least six bytes.
        mtuHeaderBytes [168+1] = cdb [1];
        mtuHeaderBytes [168+2] = cdb [2];
        mtuHeaderBytes [168+3] = cdb [3] ;
        mtuHeaderBytes [168+4] = cdb [4] ;
        mtuHeaderBytes [168+5] = cdb [5] ;
        // The target LUN travels in its own header field, separate from the CDB bytes.
        UTMDevice.intTo4Bytes (lun, mtuHeaderBytes, UTMDevice.WRITE_LUN_NUMBER_OFFSET);

        // Write the data to the write token
        Trace.startGroup (Trace.AGENT_DETAIL);
        Trace.printf (Trace.AGENT_DETAIL,"UTMDevice: Issuing the write command to token 0x%x", new Integer(TOKEN));
        Trace.printBuffer (Trace.AGENT_DETAIL,"", mtuHeaderBytes);
        Trace.endGroup (Trace.AGENT_DETAIL);
        // Sends the inquiry; the reply is then polled from this same token.
        myUTMDevice.write (TOKEN,
                           mtuHeaderBytes,
                           1);

        // sleep 40ms
        try { Thread.sleep (40); } catch ( Exception e) { }

        // Read from the Read token
        boolean keepgoing = true;
        int scsiStatus = 512;
        int UTMStatus =0;
        // Polls until the UTM status equals UTM_COMPLETE. Each incomplete read adds 100 ms. With
        // the 2000 ms limit, the 22nd incomplete read finds WAITTIME at 2100 and throws, so about
        // 2.1 s of polling sleep can follow the initial 40 ms.
        while (keepgoing)
        {
          myUTMDevice.read (TOKEN,
                            mtuUTMReturnMessage,
                            1);
          scsiStatus = UTMDevice.bytesToInt (mtuUTMReturnMessage, UTMDevice.READ_SCSI_STATUS_OFFSET);
          UTMStatus = UTMDevice.bytesToInt (mtuUTMReturnMessage, UTMDevice.READ_UTM_STATUS_OFFSET) ;
          if ((UTMStatus == UTMDevice.UTM_COMPLETE) )
          {
            keepgoing = false;
          }
          else if (WAITTIME > SLEEPTIMEMAX)
          {
            throw new IOException("DeviceIdentifier scsiStatus and UTMStatus is " +scsiStatus + UTMStatus);
          }
          else
          {
            WAITTIME+=SLEEPTIMEINCREMENT;
            try { Thread.sleep (SLEEPTIMEINCREMENT); } catch ( Exception e) { }
          }
        }

        // Completion only ends the polling; a nonzero SCSI status still fails the inquiry.
        if (scsiStatus != 0)
        {
          throw new IOException ( "DeviceIdentifier scsiStatus and UTMStatus is "
                                     +scsiStatus + UTMStatus);
        }
        Trace.startGroup (Trace.AGENT_DETAIL);
        Trace.printf (Trace.AGENT_DETAIL,"UTMDevice: Issued the read command to token 0x%x", new Integer(TOKEN));
        Trace.printBuffer (Trace.AGENT_DETAIL,"", mtuUTMReturnMessage);
        Trace.endGroup (Trace.AGENT_DETAIL);

        // Prepare the return value
        for (int i = 0 ; i < inquiryData.length ; i++)
        {
          // The inquiry payload starts at byte 52 of the reply, and only inquiryData.length bytes
          // are copied.
          inquiryData [i] = mtuUTMReturnMessage [i+52] ;
        }
  }

    /**
     * <p>The main execution routine.  Each device candidate is examined.</p>
     * <p>This main routine does NOT attempt to lock any devices.</p>
     * <p>If no devices are found, the program terminates with a status code of 1.</p>
     */
    public static void main(String[] args)
    {
        UTMDevice          myUTMDevice          = null;

        byte[]             inquiryData               = null;
        int                deviceFound               = 0;
        int                possibleVolOwner          = 0 ;
        // Stays at 1 until a candidate's native inquiry throws NoSuchAlgorithmException. It is
        // never reset in the loop, so that candidate and every later one go through
        // performInquiryThruUTM.
        int                useStandardInquiryThruNative = 1;  // 0 means use the UTM lun to get the inquiry data
                                                                // 1 means use the native code to get the inquiry data

        String             deviceName        = null;
        String             SMdevicesString           = "";
        String             SMversionString           = "";
        String             SMbuiltString             = "";
        String             SMoutputString            = "";

        // Every candidate is opened for both read and write.
        boolean openForReadWrite                     = true;

        SMdevicesString  = AgentResource.getString("SMDEVICES");

        SMversionString  = VersionStamp.getVersion() ;

        SMversionString = SMdevicesString + SMversionString + "\n";
        SMbuiltString = AgentResource.getString("BUILT") + VersionStamp.getBuildTime() + "\n";

        SMoutputString = SMversionString + SMbuiltString + AgentResource.getString("COPYRIGHT") + "\n";
        AgentServer.displayMessage ( AgentServer.STDOUT, SMoutputString);

        // Runs before the library load so that the trace settings already apply to the messages
        // below.
        parseArgs (args);

        // Load the libagent Library
        String [] deviceArray = null;
        try
        {
          // If loading the library or listing devices throws IOException, the process exits with
          // status 1 before any candidate is tried. This is why deviceArray is always non-null
          // after this block.
          UTMDevice.loadAgentLibrary();
          deviceArray = UTMDevice.nativeGetAllDiskDevices();
        }
        catch (java.io.IOException e)
        {
          Trace.println (Trace.AGENT, "IOException occurred when getting array of "+
                         "device names for all potential devices");
          Trace.printStackTrace (Trace.AGENT_DETAIL, e);
          AgentServer.outputAllMessages();
          System.exit (1);
        }

        Trace.println (Trace.AGENT, "DeviceIdentifier: " + "There are "
                                   +deviceArray.length+" device candidates");
        Trace.println (Trace.AGENT, "DeviceIdentifier: The SMdevices candidates are: ");
        Trace.println (Trace.AGENT, "DeviceIdentifier:");
        // Lists every candidate under the AGENT trace component before any of them is opened.
        for (int index = 0;  index < deviceArray.length;  index++)
        {
          Trace.println (Trace.AGENT, "DeviceIdentifier:                               "
                                     +deviceArray[index]);
        }

        // Go through all the device candidates
        for (int index = 0;  index < deviceArray.length;  index++)
        {
            try
            {
                // Obtain the next device candidate from the array
                deviceName = deviceArray[index];

                // Attempt to open the device candidate
                // -- Open for Read/Write
                Trace.println (Trace.AGENT, "DeviceIdentifier:");
                Trace.println (Trace.AGENT, "DeviceIdentifier: Trying to open device "
                                           +deviceName);
                // A failure to open skips only this candidate; the loop continues with the next
                // one.
                myUTMDevice = new UTMDevice (deviceName, openForReadWrite) ;
            }
            catch (IOException e)
            {
                Trace.println (Trace.AGENT, "DeviceIdentifier: -- Caught an IOException on device " +
                                              deviceName);
                Trace.printStackTrace (Trace.AGENT_DETAIL, e);
                continue;
            }

            // Perform the Standard Inquiry thru the native code to decide
            // how the inquiry data is obtained
            byte[] privCDB = new byte [6] ;
            inquiryData = new byte [STD_INQUIRY_LENGTH] ;
            // Standard inquiry CDB: opcode in byte 0 and allocation length 36 in byte 4, with EVPD
            // off. This probe only decides which path to use, and the chosen routine repeats its
            // own standard inquiry.
            privCDB[0] = (byte) STD_INQUIRY;
            privCDB[4] = (byte) STD_INQUIRY_LENGTH;
            try
            {
                Trace.println (Trace.AGENT, "DeviceIdentifier: -- Determining method of "+
                                           "obtaining Inquiry data");
                Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing Standard "+
                               "Inquiry thru the native code - " + deviceName);
                // An IOException here closes and skips the candidate. NoSuchAlgorithmException
                // instead leaves the device open and switches to the UTM path.
                myUTMDevice.doSCSIInquiry (privCDB, inquiryData, possibleVolOwner) ;
                Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
                Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The Standard Inquiry buffer is: ");
                Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
                Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
            }
            catch (IOException e)
            {
                Trace.println (Trace.AGENT, "DeviceIdentifier: -- Caught an IOException on device " +
                                           deviceName);
                Trace.printStackTrace (Trace.AGENT_DETAIL, e);
                Trace.println (Trace.AGENT, "DeviceIdentifier: -- Closing device "+deviceName);
                myUTMDevice.close();
                continue;
            }
            catch (NoSuchAlgorithmException nsae)
            {
              // The native code cannot do the inquiry - use the UTM lun from now on
              useStandardInquiryThruNative = 0;
            }

            boolean validDevice;
            // Both routines close the device on every return path, so main does no further cleanup
            // for this candidate.
            if (useStandardInquiryThruNative == 0)
            {
               Trace.println (Trace.AGENT, "DeviceIdentifier: -- ALL INQUIRIES"+
                              " WILL BE PERFORMED THRU THE UTM LUN" );
               validDevice = performInquiryThruUTM (myUTMDevice, deviceName);
            }
            else
            {
               Trace.println (Trace.AGENT, "DeviceIdentifier: -- ALL INQUIRIES"+
                              " WILL BE PERFORMED THRU THE NATIVE CODE " );
               validDevice = performNativeInquiry (myUTMDevice, deviceName);
            }
            // deviceFound stays 1 once any candidate is valid; later invalid candidates do not
            // clear it.
            if (validDevice)
               deviceFound = 1;
        }

        // With no valid candidate, the NO_DEVICES_FOUND message is shown and the exit status is 1.
        if (deviceFound == 0)
        {
         Trace.println (Trace.AGENT, "DeviceIdentifier: -- No valid devices found! -"+
                        " Exiting w/ status of 1");
         AgentServer.displayMessage ( AgentServer.STDOUT, AgentResource.getString("NO_DEVICES_FOUND"));
         System.exit(1);
        }
        AgentServer.outputAllMessages();
        Trace.println (Trace.AGENT, "DeviceIdentifier: -- SMdevices has completed"+
                         " - Exiting!");
        // Exit status 0 means at least one candidate was valid.
        System.exit(0);
    }

  /**
   * Scans every argument. -t or +t enables the AGENT trace component, -d or +d also enables
   * AGENT_DETAIL, and any other argument becomes the class-name filter, with the last one winning.
   * Tracing is configured only after the whole list is read, so the order of flags does not
   * matter. A null array changes nothing.
   */
  private static void parseArgs ( String [] args)
  {
    boolean enableTrace = false;
    boolean debugFlag = false;
    int enableDebugComponents[] = null;
    String classNames = "";

    if (args != null)
    {
      for (int i=0; i< args.length; i++)
      {
         if ((args [i].equals ("-t")) || (args [i].equals ("+t")))
         {
           enableTrace = true;
         } // End enable trace
         else if ((args [i].equals ("-d" )) || (args [i].equals ("+d")))
         {
           // enable Trace and Debug
           enableTrace = true;
           debugFlag   = true;
         }
         else
         {
            // Assume its a classname
            classNames = args [i];
         }
      }
      if  (enableTrace)
      {
           // Enable trace - The components are set based on the
           //                debugFlag
           if (debugFlag)
           {
              // The debug case gets two components, AGENT at index 0 and AGENT_DETAIL at index 1;
              // the plain trace case gets AGENT only.
              enableDebugComponents = new int [2];
              enableDebugComponents[1] = Trace.AGENT_DETAIL;
           }
           else
           {
              enableDebugComponents = new int [1];
           }
           // Filled after the branch so that both array sizes share the AGENT entry at index 0.
           enableDebugComponents[0] = Trace.AGENT;
           try
           {
             m_Trace.enableComponents (enableDebugComponents, classNames);
           }
           catch (java.io.IOException e)
           {
             // Queued messages are written out before the stack trace, and then the process exits
             // with status -1.
             AgentServer.outputAllMessages();
             e.printStackTrace();
             System.exit (-1);
           }
      } // End if (enableTrace)
      else if (classNames != "")
      {
         // Display warning to the user that trace.debug was not enabled
         // and the classNames will be ignored
              AgentServer.appendMessage ( AgentServer.STDOUT,
              AgentResource.getString("WARNING_TRACE_NOT_ENABLED"));
      } // End if (classNames empty)
    } // End if args != null
  } // end parseArgs


/**
 * Handles a device reached through the UTM LUN. After confirming the device is UTM, it tries every
 * LUN 0 to 255 through getInquiryDataThruUTM. A LUN is skipped when standard inquiry byte 0 is
 * nonzero, a HW, FW or SW stamp is wrong, the WWN is blank, or any request throws IOException.
 * Each remaining LUN with a non-empty OS name prints one line. Returns false only when the UTM
 * check fails, otherwise true even if nothing was printed.
 */
private static boolean performInquiryThruUTM ( UTMDevice myUTMDevice, String deviceName)
{
    byte[]             utmInquiryData            = new byte [UTMDevice.UTM_BLOCK_SIZE];
    // slotRead and slot persist across the LUN loop. The SBS page is fetched by the first LUN that
    // gets past the WWN check, and its slot byte is reused for every later LUN.
    int                slotRead                  = 0 ;
    byte               slot                      = (byte) 0;

    try
    {
      // The UTM check fills its own UTM_BLOCK_SIZE buffer. A negative answer or an IOException
      // closes the device and ends the routine with false.
      if (! UTMDevice.isUTMDevice (deviceName, utmInquiryData))
      {
        Trace.println (Trace.AGENT, "DeviceIdentifier: -- Not a UTM device - " + deviceName);
        Trace.println (Trace.AGENT, "DeviceIdentifier: -- Closing device " + deviceName);
        myUTMDevice.close();
        return false;
      }
    }
    catch (IOException e)
    {
      Trace.println (Trace.AGENT, "DeviceIdentifier: -- Cannot determine if LUN is UTM (IOException) - " + deviceName);
      Trace.printStackTrace (Trace.AGENT_DETAIL, e);
      Trace.println (Trace.AGENT, "DeviceIdentifier: -- Closing device " + deviceName);
      myUTMDevice.close();
      return false;
    }

    // The loop variable is the LUN number written into each UTM header, so each iteration
    // addresses a different LUN over the same open device.
    for (int possibleVolOwner = 0 ;
          possibleVolOwner <= MAX_LUN_SUPPORTED ; possibleVolOwner++)
    {
      // Per-LUN values start fresh each iteration. ownership and preferredPathPriority are
      // assigned on every branch before the output code reads them.
      int    isUniversalXport = 0;
      int    ownership;
      byte   preferredPathPriority;
      String saName;
      String volName;
      long   lun;
      String wwn;
      try
      {
        int length;
        byte[] privCDB = new byte [6] ;
        byte[] inquiryData = new byte [STD_INQUIRY_LENGTH] ;
        privCDB[0] = (byte) STD_INQUIRY;
        privCDB[4] = (byte) STD_INQUIRY_LENGTH;

        Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing "+
                       "Standard Inquiry thru UTM LUN - " + deviceName);
        getInquiryDataThruUTM (deviceName, privCDB, inquiryData, myUTMDevice, possibleVolOwner) ;
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The Standard Inquiry buffer is: ");
        Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
        // A nonzero byte at OWNEDLUN_OFFSET moves straight on to the next LUN without any page
        // requests.
        if ( inquiryData [OWNEDLUN_OFFSET] != 0)
        {
          Trace.println (Trace.AGENT, "DeviceIdentifier: -- Do not own this LUN - " + deviceName);
          continue;
        }
        String productid = new String (inquiryData, PRODUCTID_OFFSET, PRODUCTID_LENGTH);
        // Both strings are taken now, because inquiryData is replaced by each later page.
        String revLevel = new String (inquiryData, PRODUCT_REV_LEVEL_OFFSET + 1, PRODUCT_REV_LEVEL_LENGTH - 1);

        // -- Setup the cdb for HW VPD INQUIRY --
        privCDB = new byte [6] ;  length = HW_VERSION_VPD_PAGE_LENGTH;
        // Each page gets a fresh CDB and a buffer sized to the length placed in CDB byte 4.
        inquiryData = new byte [HW_VERSION_VPD_PAGE_LENGTH] ;
        privCDB[0] = (byte) STD_INQUIRY;
        privCDB[1] = (byte) EVPD_ON;
        privCDB[2] = (byte) HW_VERSION_VPD_PAGE;
        privCDB[4] = (byte) length;

        Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing HW VPD "+
                     "Inquiry thru UTM LUN - " + deviceName);
        getInquiryDataThruUTM (deviceName, privCDB, inquiryData, myUTMDevice, possibleVolOwner) ;
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The HW VPD Inquiry buffer is: ");
        Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");

        // First 4 Bytes can be anything - Next must be hwr4
        String str = (new String (inquiryData, STAMP_OFFSET, STAMP_LENGTH));
        // A wrong stamp only moves on to the next LUN; the routine itself continues.
        if ( ! str.equals (S4HWSTAMP))
        {
          Trace.println (Trace.AGENT, "DeviceIdentifier: -- Could not find the HW VPD Identifier!");
          continue;
        }

        privCDB = new byte [6] ;  length = FW_VERSION_VPD_PAGE_LENGTH;
        inquiryData = new byte [FW_VERSION_VPD_PAGE_LENGTH] ;
        privCDB[0] = (byte) STD_INQUIRY;
        privCDB[1] = (byte) EVPD_ON;
        privCDB[2] = (byte) FW_VERSION_VPD_PAGE;
        privCDB[4] = (byte) length;

        Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing FW VPD "+
                 "Inquiry thru UTM LUN - " + deviceName);
        getInquiryDataThruUTM (deviceName, privCDB, inquiryData, myUTMDevice, possibleVolOwner) ;
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The FW VPD Inquiry buffer is: ");
        Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");

        str = (new String (inquiryData, STAMP_OFFSET, STAMP_LENGTH));
        // Same rule for the FW page; the SW page below is requested only after this stamp matches.
        if ( ! str.equals (S4FWSTAMP) )
        {
          Trace.println (Trace.AGENT, "DeviceIdentifier: -- Could not find the FW VPD Identifier!");
          continue;
        }

        privCDB = new byte [6] ;  length = SW_VERSION_VPD_PAGE_LENGTH;
        inquiryData = new byte [SW_VERSION_VPD_PAGE_LENGTH] ;
        privCDB[0] = (byte) STD_INQUIRY;
        privCDB[1] = (byte) EVPD_ON;
        privCDB[2] = (byte) SW_VERSION_VPD_PAGE;
        privCDB[4] = (byte) length;

        Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing SW VPD "+
                 "Inquiry thru UTM LUN - " + deviceName);
        getInquiryDataThruUTM (deviceName, privCDB, inquiryData, myUTMDevice, possibleVolOwner) ;
        String buildStr = ( new String (inquiryData, STAMP_OFFSET, STAMP_LENGTH));

        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The SW VPD Inquiry buffer is: ");
        Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");

        // The SW stamp is the last gate before ownership and labels are decoded.
        if ( ! buildStr.equals (S4SWSTAMP) )
        {
          Trace.println (Trace.AGENT, "DeviceIdentifier: -- Could not find the SW VPD Identifier!");
          continue;
        }

        // NOTE: The revision level reported in the inquiry data is the current running
        // code.  VAC_VPD is only requested when the revision level is 401 or greater.
        if(revLevel.compareTo(MOJAVE_REV_LEVEL) >= 0)
        {
          Trace.println (Trace.AGENT, "DeviceIdentifier: -- Controller has POST Mojave firmware ");
          Trace.println (Trace.AGENT, "DeviceIdentifier:");

          // The VAC page is requested only on this branch. The ownership flag is bit 0 of byte 8,
          // and the path is the low nibble of byte 9, so a byte of 0x21 gives 1, the preferred
          // path.
          privCDB = new byte [6] ;  length = VAC_VPD_PAGE_LENGTH;
          inquiryData = new byte [VAC_VPD_PAGE_LENGTH] ;
          privCDB[0] = (byte) STD_INQUIRY;
          privCDB[1] = (byte) EVPD_ON;
          privCDB[2] = (byte) VAC_VPD_PAGE;
          privCDB[4] = (byte) length;

          Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing vacc VPD "+
                         "Inquiry thru UTM LUN - " + deviceName);
          getInquiryDataThruUTM (deviceName, privCDB, inquiryData, myUTMDevice, possibleVolOwner) ;

          Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
          Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The vacc VPD Inquiry buffer is: ");
          Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
          Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");

          str = ( new String (inquiryData, STAMP_OFFSET, VAC_STAMP_LENGTH ));

          if ( ! str.equals (VACCSTAMP) )
          {
            Trace.println (Trace.AGENT, "DeviceIdentifier: -- Could not find the vacc VPD Identifier!");
            ownership = OWNER_UNKNOWN;
            // A missing VAC stamp leaves ownership unknown, which shows the unavailable text, and
            // leaves the path column empty.
            preferredPathPriority = (byte) UNKNOWN_PATH;
          }
          else
          {
            if (( VOLOWNED_MASK & inquiryData [VOLOWNED_OFFSET] ) == VOLOWNED_MASK)
            {
               ownership = CLT_OWNED;
            }
            else
            {
               ownership = CLT_NOT_OWNED;
            }
            //The priority is the low order nibble of the byte
            preferredPathPriority = (byte) (( VOLPREFPATHPRIORITY_MASK & ((int) inquiryData [VOLPREFPATHPRIORITY_OFFSET] )));
          }
        }
        else
        {
          Trace.println (Trace.AGENT, "DeviceIdentifier: -- Controller has PRE Mojave firmware ");
          Trace.println (Trace.AGENT, "DeviceIdentifier:");
          // Below the revision threshold the VAC page is never requested, and the result matches a
          // missing stamp.
          ownership = OWNER_UNKNOWN;
          preferredPathPriority = (byte) UNKNOWN_PATH;
        }

        // The extended id page holds the labels, the LUN and the WWN
        privCDB = new byte [6] ;  length = EXTENDED_ID_PAGE_LENGTH;
        inquiryData = new byte [EXTENDED_ID_PAGE_LENGTH] ;

        privCDB[0] = (byte) STD_INQUIRY;
        privCDB[1] = (byte) EVPD_ON;
        privCDB[2] = (byte) EXTENDED_ID_PAGE;
        privCDB[4] = (byte) length;

        Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing edid VPD "+
                       "Inquiry thru UTM LUN - " + deviceName);
        getInquiryDataThruUTM (deviceName, privCDB, inquiryData, myUTMDevice, possibleVolOwner) ;
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The edid VPD Inquiry buffer is: ");
        Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
        Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");

        // Unicode SAUSR label offset is 107 with the length at 106
        byte SAUSRLEN = inquiryData [SAUSRLABELLENGTH_OFFSET];
        // The SA label is the length byte at 106 followed by that many bytes from 107, decoded by
        // UnicodeTranslator and trimmed.
        byte[] saLabel = new byte [ SAUSRLEN ];
        for (int i = 0 ; i < SAUSRLEN  ; i++)
        {
          saLabel [i] = inquiryData [ i + SAUSRLABEL_OFFSET];
        }
        saName = UnicodeTranslator.getString (saLabel).trim();

        // For the UTM LUN the volume label is not read. Its name comes from resources, and
        // OWNER_NA, PATH_NA and isUniversalXport blank the ownership, path and controller columns.
        if ( ! productid.equals (UNIVERSALXPORT))
        {
          // Unicode label offset is 29 with the length at 28
          byte LABELLEN = inquiryData [VOLUSRLABELLENGTH_OFFSET];
          byte[] volLabel = new byte [ LABELLEN ];
          for (int i = 0 ; i < LABELLEN  ; i++)
          {
            volLabel [i] = inquiryData [ i + VOLUSRLABEL_OFFSET];
          }
          volName = UnicodeTranslator.getString (volLabel).trim();
        }
        else
        {
          volName = AgentResource.getString("UTM_LUN_NAME");
          ownership = OWNER_NA;
          preferredPathPriority = (byte) PATH_NA;
          isUniversalXport = 1;
        }

        // The LUN is bytes 167 to 174 of the extended id page, read as an unsigned big-endian
        // value.
        lun = DeviceIdentifier.bytesToLong (inquiryData, LUN_OFFSET) ;

        // Unicode string offset of 12 with the length at 11.
        byte STDINQLEN = inquiryData [VOLUNIQUEIDLENGTH_OFFSET];
        // The unique id has its length at byte 11 and its data from byte 12. It counts as present
        // once any byte is neither 0 nor 0x20; for example, twenty 0x20 bytes are rejected, but
        // one 0x01 among them is accepted and the whole buffer, spaces included, is hex-encoded.
        byte [] buff = new byte [ STDINQLEN ];
        int wwnFound = 0 ;
        for (int i = 0 ; i < STDINQLEN ; i++)
        {
          buff [i] = inquiryData [(i + VOLUNIQUEID_OFFSET)];
          if (( buff[i] != (byte) 0 )  && ( buff [i] != (byte) 0x20))
            wwnFound = 1;
        }
        if (wwnFound == 0)
        {
          Trace.println (Trace.AGENT, "DeviceIdentifier: " +
                            "-- The LUN DOES NOT have a valid WWN (all null or spaces)");
          continue;
        }
        // Two hex digits per byte, so a 16-byte id becomes a 32-character WWN.
        wwn = toHexNoSpaces ( buff );

        // Get the SUBSYSTEMUTMSLOT info once per device
        if (slotRead == 0)
        {
          // The SBS request uses the current LUN. slotRead is set only after it succeeds, so if
          // this request throws, the next qualifying LUN tries again.
          privCDB = new byte [6] ;  length = SBS_VPD_PAGE_LENGTH;
          inquiryData = new byte [SBS_VPD_PAGE_LENGTH] ;

          privCDB[0] = (byte) STD_INQUIRY;
          privCDB[1] = (byte) EVPD_ON;
          privCDB[2] = (byte) SBS_VPD_PAGE;
          privCDB[4] = (byte) length;
          Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing subs"+
                         " VPD Inquiry thru UTM LUN - " + deviceName);
          getInquiryDataThruUTM (deviceName, privCDB, inquiryData, myUTMDevice, possibleVolOwner) ;
          Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
          Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The subs VPD Inquiry buffer is: ");
          Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
          Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");

          // Byte 29 of the SBS page is the slot value compared with CONTROLLER_A_SLOT.
          slot = ((byte)inquiryData [29]);
          slotRead = 1;
        }
      }
      catch (IOException e)
      {
        Trace.println (Trace.AGENT, "DeviceIdentifier: -- Caught an IOException on device " +
                                      deviceName);
        Trace.printStackTrace (Trace.AGENT_DETAIL, e);
        // An IOException on any request for this LUN only skips that LUN; the device stays open
        // for the next one.
        continue;
      }

      // Index i of args fills placeholder {i} of the SMDEVICES_OUTPUT pattern: OS name, SA name,
      // volume name, LUN, WWN, path, controller and ownership.
      Object[] args = new Object[8];
      // Reached only when every request for this LUN succeeded. The OS name is looked up from the
      // LUN, device and WWN, and an empty result suppresses the line without affecting the return
      // value.
      String localDeviceName = myUTMDevice.getOSNameForLUN (possibleVolOwner, deviceName, wwn);

      if (localDeviceName.length() != 0)
      {
        args[0] = localDeviceName;
        args[1] = saName;
        args[2] = volName;
        args[3] = Long.toString (lun);
        args[4] = wwn;
        // Only nibble values 1 and 2 produce text. A nibble of 0, any other nibble and the
        // negative codes all leave the column empty.
        if (preferredPathPriority ==  PREFERRED_PATH)
        {
           args[5] = AgentResource.getString("SMDEVICES_OUTPUT_PREFERRED_PATH");
        }
        else if (preferredPathPriority == ALT_PATH)
        {
           args[5] = AgentResource.getString("SMDEVICES_OUTPUT_ALT_PATH");
        }
        else
        {
          args[5] = "";
        }
        //If UTM do not assign controller ("")
        if (isUniversalXport == 1)
        {
          args[6] = "";
        }
        else if (slot == CONTROLLER_A_SLOT)
        {
           args[6] = AgentResource.getString("CONTROLLER_A");
        }
        else // CONTROLLER_B_SLOT
        {
           // Any slot value other than CONTROLLER_A_SLOT is printed as controller B.
           args[6] = AgentResource.getString("CONTROLLER_B");
        }
        if (ownership == CLT_OWNED)
        {
          args[7] = AgentResource.getString("OWNED");
        }
        else if (ownership == CLT_NOT_OWNED)
        {
           args[7] = AgentResource.getString("NOT_OWNED");
        }
        else if (ownership == OWNER_UNKNOWN)
        {
           // Unknown ownership, from a missing VAC stamp or a low revision, shows the unavailable
           // text; OWNER_NA falls through to the empty string.
           args[7] = AgentResource.getString("UNAVAILABLE");
        }
        else
        {
           args[7] = "";
        }

        // MessageFormat.format substitutes args into the resource pattern before the line is
        // shown.
        AgentServer.displayMessage ( AgentServer.STDOUT, MessageFormat.format (AgentResource.getString("SMDEVICES_OUTPUT"), args));
      }
    } // end for on possible VOLUNITS

    Trace.println (Trace.AGENT, "DeviceIdentifier: " +"Closing UTM device "+deviceName);
    // The device is closed once, after all 256 LUNs have been tried.
    myUTMDevice.close();
    return true;
}

/**
 * Handles one device through native inquiries, always with LUN value 0. Requests run in a fixed
 * nested order: standard, HW, FW, SW, then VAC if the revision allows, extended id and SBS, and
 * each stamp check must pass before the next request. Unlike the UTM path, a failed stamp, a blank
 * WWN or an IOException closes the device and returns false. Success prints exactly one line,
 * using the device name itself, and returns true.
 */
private static boolean performNativeInquiry ( UTMDevice myUTMDevice, String deviceName)
{
    byte[]             inquiryData               = null;
    int                length                    = 0 ;
    long               lun                       = 0 ;
    byte[]             volLabel                  =null;
    byte[]             saLabel                   =null;
    String             saName                    = null;
    String             volName                   = null;

    int                possibleVolOwner          = 0 ;
        // Fetched up front and used only for the final output line.
        String outputFormat = AgentResource.getString("SMDEVICES_OUTPUT");

        int wwnFound = 0 ;
        String wwn    = null;
        int   ownership = CLT_NOT_OWNED;
        byte  preferredPathPriority = (byte) 0;
        int           isUniversalXport = 0;
        byte slot = (byte) 0;

 try
 {
   // Perform the Standard Inquiry
   byte[] privCDB = new byte [6] ;
   inquiryData = new byte [STD_INQUIRY_LENGTH] ;
   privCDB[0] = (byte) STD_INQUIRY;
   privCDB[4] = (byte) STD_INQUIRY_LENGTH;

   Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing Standard "+
                  "Inquiry thru the native code - " + deviceName);
   myUTMDevice.doSCSIInquiry (privCDB, inquiryData, possibleVolOwner) ;
   Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
   Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The Standard Inquiry buffer is: ");
   Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
   Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
   String productid = new String (inquiryData, PRODUCTID_OFFSET, PRODUCTID_LENGTH);
   // The same three revision bytes as on the UTM path, captured before the buffer is replaced.
   String revLevel = new String (inquiryData, PRODUCT_REV_LEVEL_OFFSET + 1, PRODUCT_REV_LEVEL_LENGTH - 1);

   // GET THE HW lun
   Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing HW VPD "+
                  "Inquiry thru the native code - " + deviceName);

   // -- Setup the cdb for HW VPD INQUIRY --
   privCDB = new byte [6] ;  length = HW_VERSION_VPD_PAGE_LENGTH;
   inquiryData = new byte [HW_VERSION_VPD_PAGE_LENGTH] ;
   privCDB[0] = (byte) STD_INQUIRY;
   privCDB[1] = (byte) EVPD_ON;
   privCDB[2] = (byte) HW_VERSION_VPD_PAGE;
   privCDB[4] = (byte) length;

   // Perform inquiry for HW Version
   myUTMDevice.doSCSIInquiry (privCDB, inquiryData, possibleVolOwner) ;

   Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
   Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The HW VPD Inquiry buffer is: ");
   Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
   Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");

   // First 4 Bytes can be anything - Next must be hwr4
   String str = (new String (inquiryData, STAMP_OFFSET, STAMP_LENGTH));

   // Each stamp match opens the next nesting level. Each matching else branch at the end closes
   // the device and returns false for its stage.
   if( str.equals (S4HWSTAMP ))
   {
     // Perform inquiry for FW Version
     privCDB = new byte [6] ;  length = FW_VERSION_VPD_PAGE_LENGTH;
     inquiryData = new byte [FW_VERSION_VPD_PAGE_LENGTH] ;
     privCDB[0] = (byte) STD_INQUIRY;
     privCDB[1] = (byte) EVPD_ON;
     privCDB[2] = (byte) FW_VERSION_VPD_PAGE;
     privCDB[4] = (byte) length;

     Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing FW VPD "+
                  "Inquiry thru the native code - " + deviceName);
     myUTMDevice.doSCSIInquiry (privCDB, inquiryData, possibleVolOwner) ;

     Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
     Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The FW VPD Inquiry buffer is: ");
     Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
     Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");

     str = ( new String (inquiryData, STAMP_OFFSET, STAMP_LENGTH));
     if ( str.equals (S4FWSTAMP) )
     {
       privCDB = new byte [6] ;  length = SW_VERSION_VPD_PAGE_LENGTH;
       inquiryData = new byte [SW_VERSION_VPD_PAGE_LENGTH] ;
       privCDB[0] = (byte) STD_INQUIRY;
       privCDB[1] = (byte) EVPD_ON;
       privCDB[2] = (byte) SW_VERSION_VPD_PAGE;
       privCDB[4] = (byte) length;

       Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing SW VPD "+
                  "Inquiry thru the native code - " + deviceName);
       myUTMDevice.doSCSIInquiry (privCDB, inquiryData, possibleVolOwner) ;
       final String buildStr = ( new String (inquiryData, STAMP_OFFSET, STAMP_LENGTH));
       Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
       Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The SW VPD Inquiry buffer is: ");
       Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
       Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");

       if ( buildStr.equals (S4SWSTAMP) )
       {
         // NOTE: The revision level reported in the inquiry data is the current running
         // code.  VAC_VPD is only requested when the revision level is 401 or greater.
         privCDB = new byte [6] ;  length = VAC_VPD_PAGE_LENGTH;
         inquiryData = new byte [VAC_VPD_PAGE_LENGTH] ;

         privCDB[0] = (byte) STD_INQUIRY;
         privCDB[1] = (byte) EVPD_ON;
         privCDB[2] = (byte) VAC_VPD_PAGE;
         privCDB[4] = (byte) length;

         // The same lexicographic comparison against MOJAVE_REV_LEVEL as on the UTM path.
         if(revLevel.compareTo(MOJAVE_REV_LEVEL) >= 0)
         {
           Trace.println (Trace.AGENT, "DeviceIdentifier: -- Controller has POST Mojave firmware ");
           Trace.println (Trace.AGENT, "DeviceIdentifier:");

           Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing vacc VPD "+
                  "Inquiry thru the native code - " + deviceName);
           myUTMDevice.doSCSIInquiry (privCDB, inquiryData, possibleVolOwner) ;

           Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
           Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The vacc VPD Inquiry buffer is: ");
           Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
           Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");

           str = ( new String (inquiryData, STAMP_OFFSET, VAC_STAMP_LENGTH ));

           if ( str.equals (VACCSTAMP) )
           {

                 if (( VOLOWNED_MASK & inquiryData [VOLOWNED_OFFSET] ) == VOLOWNED_MASK)
                 {
                      ownership = CLT_OWNED;
                 }
                 else
                 {
                      ownership = CLT_NOT_OWNED;
                 }
                //The priority is the low order nibble of the byte
                 preferredPathPriority = (byte) (( VOLPREFPATHPRIORITY_MASK & ((int) inquiryData [VOLPREFPATHPRIORITY_OFFSET] )));

           }
           else
           {
               Trace.println (Trace.AGENT, "DeviceIdentifier: -- Could not find the vacc VPD Identifier!");
               ownership = OWNER_UNKNOWN;
               preferredPathPriority = (byte) UNKNOWN_PATH;
           }
         } // end if ( POST Mojave firmware )
         else
         {
            Trace.println (Trace.AGENT, "DeviceIdentifier: -- Controller has PRE Mojave firmware ");
            Trace.println (Trace.AGENT, "DeviceIdentifier:");
            // Below the threshold no VAC request is sent, and ownership and path stay unknown.
            ownership = OWNER_UNKNOWN;
            preferredPathPriority = (byte) UNKNOWN_PATH;
         }

            // The extended id page holds the labels, the LUN and the WWN
            privCDB = new byte [6] ;  length = EXTENDED_ID_PAGE_LENGTH;
            inquiryData = new byte [EXTENDED_ID_PAGE_LENGTH] ;

            privCDB[0] = (byte) STD_INQUIRY;
            privCDB[1] = (byte) EVPD_ON;
            privCDB[2] = (byte) EXTENDED_ID_PAGE;
            privCDB[4] = (byte) length;

            Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing edid VPD "+
                  "Inquiry thru the native code - " + deviceName);
            // The extended id page supplies both labels, the LUN and the unique id.
            myUTMDevice.doSCSIInquiry (privCDB, inquiryData, possibleVolOwner) ;

            Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
            Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The edid VPD Inquiry buffer is: ");
            Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
            Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");

            // Unicode SAUSR label offset is 107 with the length at 106
            byte SAUSRLEN = inquiryData [SAUSRLABELLENGTH_OFFSET];
            saLabel = new byte [ SAUSRLEN ];
            for (int i = 0 ; i < SAUSRLEN  ; i++)
            {
              saLabel [i] = inquiryData [ i + SAUSRLABEL_OFFSET];
            }
            saName = UnicodeTranslator.getString (saLabel).trim();

            // Same UTM LUN handling as on the UTM path: a resource name instead of the volume
            // label, plus blanked ownership, path and controller columns.
            if ( ! productid.equals (UNIVERSALXPORT))
            {

              // Unicode label offset is 29 with the length at 28
              final byte LABELLEN = inquiryData [VOLUSRLABELLENGTH_OFFSET];
             volLabel = new byte [ LABELLEN ];
              for (int i = 0 ; i < LABELLEN  ; i++)
              {
                volLabel [i] = inquiryData [ i + VOLUSRLABEL_OFFSET];
              }
              volName = UnicodeTranslator.getString (volLabel).trim();
            }
            else
            {
               volName = AgentResource.getString("UTM_LUN_NAME");
               ownership = OWNER_NA;
               preferredPathPriority = (byte) PATH_NA;
               isUniversalXport = 1;
            }


            // Eight big-endian bytes starting at LUN_OFFSET.
            lun = DeviceIdentifier.bytesToLong (inquiryData, LUN_OFFSET) ;

              // Unicode string offset of 12 with the length at 11.
              byte STDINQLEN = inquiryData [VOLUNIQUEIDLENGTH_OFFSET];
              // wwnFound is set by the first byte that is neither 0 nor 0x20. An id of only zeros
              // and spaces closes the device and returns false.
              byte [] buff = new byte [ STDINQLEN ];
              for (int i = 0 ; i < STDINQLEN ; i++)
              {
                buff [i] = inquiryData [(i + VOLUNIQUEID_OFFSET)];
                if (( buff[i] != (byte) 0 )  && ( buff [i] != (byte) 0x20))
                  wwnFound = 1;
              }
        if (wwnFound == 0)
        {
          Trace.println (Trace.AGENT, "DeviceIdentifier: " +
                                     "-- The LUN DOES NOT have a valid WWN (all null or spaces)");
          Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: "+"Closing device "+deviceName);
          myUTMDevice.close();
          return false;
        }
              wwn = toHexNoSpaces ( buff );
      // Get the SUBSYSTEMUTMSLOT info
          privCDB = new byte [6] ;  length = SBS_VPD_PAGE_LENGTH;
          // On this path the SBS page is read for every valid device, because there is only one
          // LUN per call.
          inquiryData = new byte [SBS_VPD_PAGE_LENGTH] ;

          privCDB[0] = (byte) STD_INQUIRY;
          privCDB[1] = (byte) EVPD_ON;
          privCDB[2] = (byte) SBS_VPD_PAGE;
          privCDB[4] = (byte) length;
           Trace.println (Trace.AGENT, "DeviceIdentifier: " +"-- Performing subs "+
                  "VPD Inquiry thru the native code - " + deviceName);
          myUTMDevice.doSCSIInquiry (privCDB, inquiryData, possibleVolOwner) ;
          Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");
          Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- The subs VPD Inquiry buffer is: ");
          Trace.printBuffer (Trace.AGENT_DETAIL, "DeviceIdentifier: ", inquiryData);
          Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: ");

          // Slot byte from SBS page offset 29, used for the controller column.
          slot = ((byte)inquiryData [29]);

       }
       else
       {
         Trace.println (Trace.AGENT, "DeviceIdentifier: -- Could not find the SW VPD Identifier!");
         Trace.println (Trace.AGENT, "DeviceIdentifier: -- Closing device "+deviceName);
         myUTMDevice.close();
         return false;
      }
    }
    else
    {
  Trace.println (Trace.AGENT, "DeviceIdentifier: -- Could not find the FW VPD Identifier!");
  Trace.println (Trace.AGENT, "DeviceIdentifier: -- Closing device "+deviceName);
  myUTMDevice.close();
  return false;
    }
   }
   else
   {
 Trace.println (Trace.AGENT, "DeviceIdentifier: -- Could not find the HW VPD Identifier!");
 Trace.println (Trace.AGENT, "DeviceIdentifier: -- Closing device "+deviceName);
 myUTMDevice.close();
 return false;
   }
 } // end try
 catch (IOException e)
 {
      // An IOException from any request in the chain closes the device and returns false.
      Trace.println (Trace.AGENT_DETAIL, "DeviceIdentifier: -- Caught an IOException on device " +
                        deviceName);
      Trace.printStackTrace (Trace.AGENT_DETAIL, e);
      Trace.println (Trace.AGENT, "DeviceIdentifier: -- Closing device "+deviceName);
      myUTMDevice.close();
      return false;
 }
 catch (NoSuchAlgorithmException nsae)
 {
 }
      // Output assembly mirrors the UTM path, except that args[0] is the device name rather than
      // an OS-name lookup.
      Object[] args = new Object[8];
      args[0] = deviceName;
      args[1] = saName;
      args[2] = volName;
      args[3] = Long.toString (lun);
      args[4] = wwn;
      if (preferredPathPriority ==  PREFERRED_PATH)
      {
         args[5] = AgentResource.getString("SMDEVICES_OUTPUT_PREFERRED_PATH");
      }
      else if (preferredPathPriority == ALT_PATH)
      {
         args[5] = AgentResource.getString("SMDEVICES_OUTPUT_ALT_PATH");
      }
      else
      {
         args[5] = "";
      }
      //If UTM do not assign controller ("")
      if (isUniversalXport == 1)
      {
        args[6] = "";
      }
      else if (slot == CONTROLLER_A_SLOT)
      {
         args[6] = AgentResource.getString("CONTROLLER_A");
      }
      else // CONTROLLER_B_SLOT
      {
         args[6] = AgentResource.getString("CONTROLLER_B");
      }
      if (ownership == CLT_OWNED)
      {
        args[7] = AgentResource.getString("OWNED");
      }
      else if (ownership == CLT_NOT_OWNED)
      {
         args[7] = AgentResource.getString("NOT_OWNED");
      }
      else if (ownership == OWNER_UNKNOWN)
      {
         args[7] = AgentResource.getString("UNAVAILABLE");
      }
      else
      {
         args[7] = "";
      }
      // Exactly one line is printed per successful call.
      AgentServer.displayMessage ( AgentServer.STDOUT, MessageFormat.format (outputFormat , args) );


      Trace.println (Trace.AGENT, "DeviceIdentifier: " +"Closing device "+deviceName);
      // The device is closed before the method reports success.
      myUTMDevice.close();
      return true;
}

/**
 * Encodes each byte as two lowercase hex digits, high nibble first, with no separators. For
 * example, {0x6A, (byte)0xF0} gives "6af0": for 0xF0 the shift sign-extends to -1, but the 0x0F
 * mask leaves 15, which is "f". An empty array gives "".
 */
public static String toHexNoSpaces (byte [] in)
    {
       // Capacity is two characters per byte plus one, so the buffer never needs to grow.
       StringBuffer buff = new StringBuffer ( (2*in.length) + 1);
         for (int k = 0; k < in.length; k++)
         {
             short ch1 = (short) ((short) (in[k] >> 4) & (short)0x0F);
             buff.append ( m_HexTable [ch1] );
             short ch2 =  (short) ((short)in[k] & (short)0x0F);
             buff.append ( m_HexTable [ch2] );
         }
         return buff.toString();
    }
} //end class DeviceIdentifier
