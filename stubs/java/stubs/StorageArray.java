/*
 * Stand-in for a storage array and the host's SCSI devices, which can't be had here.  The
 * stand-in of the SMagent native library (stubs/native/SMagent.c) hands each native method of
 * zaltevo.versioned.agent.UTMDevice to the static method of the same name in this class.
 *
 * It plays the array that a config file describes (SMAGENT_ARRAY_CONFIG, default
 * stubs/array.properties) and answers as the array's two controllers would: the UTM LUN's
 * signature block, UTM tokens, SYMbol RPC calls and SCSI inquiries carried through the UTM LUN,
 * and the inquiry pages of each device.
 */
package stubs;

import zaltevo.versioned.agent.SYMbolAgent;
import zaltevo.versioned.agent.UTMDevice;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.RPCMsgBody;
import zaltevo.versioned.jrpc.RPCMsgConstants;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDRMessageIOV;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.symbol.AccessibleController;
import zaltevo.versioned.symbol.ControllerRef;
import zaltevo.versioned.symbol.DiscoveryResponse;
import zaltevo.versioned.symbol.SAIdentifier;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

public class StorageArray implements RPCMsgConstants
{
    private static final String CONFIG_SETTING = "SMAGENT_ARRAY_CONFIG";
    private static final String DEFAULT_CONFIG = "stubs/array.properties";

    private static final int BLOCK_SIZE = 512;

    // The UTM LUN's signature block
    private static final int SIGNATURE_BLOCK = 512;
    private static final int SIGNATURE_OFFSET = 52;
    private static final int TOKEN_LBA_OFFSET = 93;
    private static final int MAX_IO_BLOCKS_OFFSET = 97;
    private static final int TOKEN_REQUEST_LBA = 0x201;
    private static final int MAX_IO_BLOCKS = 256;
    private static final String SIGNATURE = "Universal Transport Mechanism LUN";
    private static final String TOKEN_REQUEST = "Get UTM Token Value";

    // What the host writes to the UTM LUN, and what it reads back
    private static final int WRITE_HEADER_OFFSET = 128;
    private static final int WRITE_LENGTH_OFFSET = 132;
    private static final int WRITE_HOST_TAG_OFFSET = 160;
    private static final int WRITE_LUN_OFFSET = 164;
    private static final int WRITE_CDB_OFFSET = 168;
    private static final int WRITE_COMMAND_DATA_OFFSET = 184;
    private static final int READ_HOST_TAG_OFFSET = 32;
    private static final int READ_UTM_STATUS_OFFSET = 40;
    private static final int READ_DATA_LENGTH_OFFSET = 48;
    private static final int READ_DATA_OFFSET = 52;
    private static final int UTM_TOKEN_ISSUED = 2;
    private static final int UTM_SYMBOL_REQUEST = 1;

    private static final int DISCOVERY_PROC = 1;

    // The inquiry pages
    private static final int WWN_OFFSET = 11;
    private static final int VOLUME_LABEL_OFFSET = 28;
    private static final int ARRAY_LABEL_OFFSET = 106;
    private static final int LUN_OFFSET = 167;

    private static Properties m_Config = loadConfig();

    /** device name of each open handle */
    private static Hashtable m_Handles = new Hashtable();
    private static int m_LastHandle = 0;

    /** the last token issued through each UTM device */
    private static Hashtable m_IssuedTokens = new Hashtable();

    /** what reading each token returns, until it has all been read */
    private static Hashtable m_Answers = new Hashtable();
    private static int m_LastToken = 0x1000;

    private static Properties loadConfig()
    {
        String name = System.getenv(CONFIG_SETTING);
        Properties config = new Properties();

        try (FileInputStream in = new FileInputStream(name != null ? name : DEFAULT_CONFIG))
        {
            config.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return config;
    }

    public static synchronized String[] getAllDiskDevices()
    {
        return m_Config.getProperty("devices").trim().split("\\s+");
    }

    public static synchronized String[] getAllUTMDeviceCandidates()
    {
        return getAllDiskDevices();
    }

    public static synchronized int open(String deviceName) throws IOException
    {
        String[] devices = getAllDiskDevices();

        for (int i = 0; i < devices.length; i++)
        {
            if (devices[i].equals(deviceName))
            {
                m_LastHandle++;
                m_Handles.put(new Integer(m_LastHandle), deviceName);
                return m_LastHandle;
            }
        }
        throw new IOException("No such device: " + deviceName);
    }

    public static synchronized void close(int handle)
    {
        m_Handles.remove(new Integer(handle));
    }

    private static String deviceName(int handle) throws IOException
    {
        String deviceName = (String)m_Handles.get(new Integer(handle));

        if (deviceName == null)
        {
            throw new IOException("Bad handle " + handle);
        }
        return deviceName;
    }

    /** The LUN and the controller through which the device reaches the array, null for a local disk. */
    private static String[] path(String deviceName)
    {
        String path = m_Config.getProperty(deviceName);

        return path == null ? null : path.trim().split("\\s+");
    }

    private static boolean isUTMDevice(String deviceName)
    {
        String[] path = path(deviceName);

        return path != null && path[0].equals(m_Config.getProperty("utm.lun"));
    }

    /** The host device that reaches the LUN through the same controller as <i>hostName</i>, else "". */
    public static synchronized String getOSNameForLUN(int lun, String hostName, String scsiDriveLetter)
    {
        String[] devices = getAllDiskDevices();
        String[] hostPath = path(hostName);

        for (int i = 0; hostPath != null && i < devices.length; i++)
        {
            String[] path = path(devices[i]);

            if (path != null && Integer.parseInt(path[0]) == lun && path[1].equals(hostPath[1]))
            {
                return devices[i];
            }
        }
        return "";
    }

    public static synchronized void doSCSIInquiry(int handle, byte[] cdb, byte[] buffer, int buffersize)
    throws IOException, NoSuchAlgorithmException
    {
        String deviceName = deviceName(handle);

        if (!Boolean.parseBoolean(m_Config.getProperty("native.inquiry")))
        {
            throw new NoSuchAlgorithmException("The native inquiry is not supported");
        }

        String[] path = path(deviceName);
        byte[] page = new byte[256];

        if (path == null)
        {
            // a local disk: a standard inquiry and no array pages
            if ((cdb[1] & 1) == 0)
            {
                UTMDevice.setAsciiBytes("LOCAL   Local Disk      0001", page, 8);
            }
        }
        else
        {
            page = inquiry(Integer.parseInt(path[0]), path[1], cdb);
        }
        System.arraycopy(page, 0, buffer, 0, Math.min(buffer.length, cdb[4] & 0xff));
    }

    /** The inquiry page that the CDB asks the controller for about the LUN. */
    private static byte[] inquiry(int lun, String controller, byte[] cdb)
    {
        byte[] page = new byte[256];
        String volume = m_Config.getProperty("volume." + lun);
        boolean utm = Integer.toString(lun).equals(m_Config.getProperty("utm.lun"));

        if ((cdb[1] & 1) == 0)
        {
            // the standard inquiry: vendor at 8, product at 16, revision at 32
            page[0] = (byte)(volume == null ? 0x7f : 0);
            UTMDevice.setAsciiBytes("ZALTEVO ", page, 8);
            UTMDevice.setAsciiBytes(utm ? "Universal Xport " : "Storage Volume  ", page, 16);
            UTMDevice.setAsciiBytes(m_Config.getProperty("firmware"), page, 32);
            return page;
        }
        if (volume == null)
        {
            return page;
        }

        // owner, WWN, label
        String[] fields = volume.trim().split("\\s+", 3);
        boolean owned = fields[0].equals(controller);

        page[1] = cdb[2];
        switch (cdb[2] & 0xff)
        {
            case 0xc0:
                UTMDevice.setAsciiBytes("hwr4", page, 4);
                break;
            case 0xc1:
                UTMDevice.setAsciiBytes("fwr4", page, 4);
                break;
            case 0xc2:
                UTMDevice.setAsciiBytes("swr4", page, 4);
                break;
            case 0xc9:
                UTMDevice.setAsciiBytes("vac", page, 4);
                page[8] = (byte)(owned ? 1 : 0);
                page[9] = (byte)(owned ? 1 : 2);
                break;
            case 0xc8:
                putBytes(page, WWN_OFFSET, hexToBytes(fields[1]));
                putBytes(page, VOLUME_LABEL_OFFSET, fields[2].getBytes(StandardCharsets.UTF_16BE));
                putBytes(page, ARRAY_LABEL_OFFSET, m_Config.getProperty("label").getBytes(StandardCharsets.UTF_16BE));
                UTMDevice.intTo4Bytes(lun, page, LUN_OFFSET + 4);
                break;
            case 0xc4:
                page[29] = (byte)(controller.equals("A") ? '1' : '2');
                break;
            default:
                break;
        }
        return page;
    }

    public static synchronized void read(int handle, long lba, byte[] bytes, int numblocks) throws IOException
    {
        String deviceName = deviceName(handle);
        Integer token = (Integer)m_IssuedTokens.get(deviceName);
        ByteArrayInputStream answer = (ByteArrayInputStream)m_Answers.get(new Integer((int)lba));

        Arrays.fill(bytes, (byte)0);
        if (!isUTMDevice(deviceName))
        {
            return;
        }

        if (lba == SIGNATURE_BLOCK)
        {
            UTMDevice.setAsciiBytes(SIGNATURE, bytes, SIGNATURE_OFFSET);
            UTMDevice.intTo4Bytes(TOKEN_REQUEST_LBA, bytes, TOKEN_LBA_OFFSET);
            UTMDevice.intTo4Bytes(MAX_IO_BLOCKS, bytes, MAX_IO_BLOCKS_OFFSET);
        }
        else if (lba == TOKEN_REQUEST_LBA && token != null)
        {
            UTMDevice.intTo4Bytes(UTM_TOKEN_ISSUED, bytes, READ_UTM_STATUS_OFFSET);
            UTMDevice.intTo4Bytes(token.intValue(), bytes, READ_DATA_OFFSET);
        }
        else if (answer != null)
        {
            answer.read(bytes, 0, Math.min(bytes.length, numblocks * BLOCK_SIZE));
            if (answer.available() == 0)
            {
                m_Answers.remove(new Integer((int)lba));
            }
        }
    }

    public static synchronized void write(int handle, long lba, byte[] bytes, int numblocks) throws IOException
    {
        String deviceName = deviceName(handle);

        if (!isUTMDevice(deviceName))
        {
            return;
        }

        if (lba == TOKEN_REQUEST_LBA &&
            new String(bytes, WRITE_COMMAND_DATA_OFFSET, TOKEN_REQUEST.length(), StandardCharsets.US_ASCII).equals(TOKEN_REQUEST))
        {
            m_LastToken++;
            m_IssuedTokens.put(deviceName, new Integer(m_LastToken));
            m_Answers.put(new Integer(m_LastToken), new ByteArrayInputStream(new byte[0]));
            return;
        }

        if (m_Answers.containsKey(new Integer((int)lba)))
        {
            String controller = path(deviceName)[1];
            byte[] data;

            if (UTMDevice.bytesToInt(bytes, WRITE_HEADER_OFFSET) == UTM_SYMBOL_REQUEST)
            {
                int length = ((bytes[WRITE_LENGTH_OFFSET] & 0xff) << 8) | (bytes[WRITE_LENGTH_OFFSET + 1] & 0xff);
                byte[] call = new byte[length];

                System.arraycopy(bytes, WRITE_COMMAND_DATA_OFFSET, call, 0, length);
                data = symbolCall(controller, call);
            }
            else
            {
                byte[] cdb = new byte[6];
                byte[] page;

                System.arraycopy(bytes, WRITE_CDB_OFFSET, cdb, 0, cdb.length);
                page = inquiry(UTMDevice.bytesToInt(bytes, WRITE_LUN_OFFSET), controller, cdb);
                data = new byte[cdb[4] & 0xff];
                System.arraycopy(page, 0, data, 0, data.length);
            }

            // The first block holds the status and the start of the answer, the next ones the rest.
            byte[] answer = new byte[READ_DATA_OFFSET + Math.max(data.length, BLOCK_SIZE - READ_DATA_OFFSET)];

            UTMDevice.intTo4Bytes(UTMDevice.bytesToInt(bytes, WRITE_HOST_TAG_OFFSET), answer, READ_HOST_TAG_OFFSET);
            UTMDevice.intTo4Bytes(data.length, answer, READ_DATA_LENGTH_OFFSET);
            System.arraycopy(data, 0, answer, READ_DATA_OFFSET, data.length);
            m_Answers.put(new Integer((int)lba), new ByteArrayInputStream(answer));
        }
    }

    /** The controller's answer to a SYMbol RPC call: discovery lists this controller, then the other. */
    private static byte[] symbolCall(String controller, byte[] call) throws IOException
    {
        XDRMessageIOV callMsg = new XDRMessageIOV();
        RPCMsgBody body = new RPCMsgBody();

        callMsg.addLastBuffer(call, call.length);
        try
        {
            XDRInputStream xdrs = new XDRInputStream(callMsg);
            int xid = xdrs.xdrDecodeInt();

            body.xdrDecode(xdrs);
            if (body.getCallMsg().getProc() != DISCOVERY_PROC)
            {
                return SYMbolAgent.buildReplyMsg(xid, PROC_UNAVAIL).getBytes();
            }

            DiscoveryResponse response = new DiscoveryResponse();
            AccessibleController[] controllers = new AccessibleController[2];
            SAIdentifier saId = new SAIdentifier(hexToBytes(m_Config.getProperty("wwn")));

            controllers[0] = new AccessibleController(controllerRef(controller), saId);
            controllers[1] = new AccessibleController(controllerRef(controller.equals("A") ? "B" : "A"), saId);
            response.setControllers(controllers);

            XDRMessageIOV reply = SYMbolAgent.buildReplyMsg(xid, SUCCESS);
            response.xdrEncode(new XDROutputStream(reply));
            return reply.getBytes();
        }
        catch (RPCError e)
        {
            throw new IOException("Controller " + controller + " cannot decode the call: " + e.getMessage());
        }
    }

    private static ControllerRef controllerRef(String controller)
    {
        return new ControllerRef(hexToBytes(m_Config.getProperty("controller." + controller)));
    }

    private static byte[] hexToBytes(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** A length byte, then the bytes. */
    private static void putBytes(byte[] bytes, int offset, byte[] value)
    {
        bytes[offset] = (byte)value.length;
        System.arraycopy(value, 0, bytes, offset + 1, value.length);
    }
}
