/*
 * Defines integer identifiers for trace categories, numbered 0 through 80 with no gaps or repeats,
 * and a table TRACE_COMPONENTS that pairs each identifier with a short label and a longer
 * description. Entries appear in identifier order, so each identifier equals its own index and
 * TRACE_COMPONENTS[id] is the entry for id. Interface fields are implicitly public static final,
 * so any implementing type sees these names unqualified. A new category needs the next free number
 * and an entry appended at that same index.
 */
package zaltevo.trace;

public interface TraceConstants
{
	/**
	 * A base category and its _DETAIL partner share one short label ("JAL" for both 0 and 1) and
	 * differ only in description, so the label alone cannot tell them apart.
	 */
	int		JAL							= 0;
	int		JAL_DETAIL						= 1;

	/**
	 * AGENT_FULL_DETAIL at 49 also uses the "Agent" label, giving three identifiers under one
	 * short name.
	 */
	int		AGENT							= 2;
	int		AGENT_DETAIL						= 3;

	/**
	 * Unlike the _DETAIL pairs, JRPC_IN and JRPC_OUT each get their own short label, "JRPC-In" and
	 * "JRPC-Out".
	 */
	int		JRPC							= 4;
	int 		JRPC_IN							= 5;
	int		JRPC_OUT						= 6;

	int		DMV_ERRORS						= 7;

	/**
	 * SAM_MAIN_PHYSICAL is labelled "SAM Physical", distinct from "SAM Main", so this pair does
	 * not share a label.
	 */
	int		SAM_MAIN						= 8;
	int		SAM_MAIN_PHYSICAL					= 9;

	int		CREATEVOLUME					= 10;

	int		EVENTVIEWER						= 11;

	/**
	 * PERFMON and PERFMON_DETAIL share the "PerfMon" label, following the same pattern as the
	 * other _DETAIL pairs.
	 */
	int		PERFMON							= 12;
	int		PERFMON_DETAIL						= 13;

	int		RECGURU							= 14;

	int		SCRIPT							= 15;

	int		DOWNLOAD						= 16;

	/**
	 * POOLS and POOLS_DETAIL share the label "StoragePools"; only their descriptions differ.
	 */
	int		POOLS							= 17;
	int		POOLS_DETAIL						= 18;


	/**
	 * Numbering continues from 18 to 19 without a gap; the table depends on this, since a skipped
	 * value would leave some identifier at a different index from its entry.
	 */
	int		NP_GENERAL						= 19;
	int		NP_LM							= 20;
	int		NP_SAI							= 21;
	int		DATASTORE						= 22;
	int		SADEVICECOUPLER					= 23;
	int		SASTATUSMONITOR					= 24;
	/**
	 * The DMV_ identifiers form one unbroken run from 25 to 44, and their table entries sit in the
	 * same order at indices 25 through 44.
	 */
	int 	DMV_NODE_STATES					= 25;
	int		DMV_EDGE_STATES					= 26;
	int 	DMV_DOMAIN_CHANGES				= 27;
	int		DMV_PROGRESS_EVENTS				= 28;
	int		DMV_ALERT_EVENTS				= 29;
	int		DMV_ACTIONS						= 30;
	int		DMV_TREE						= 31;
	int		DMV_TABLE						= 32;
	int		DMV_OVERALL_HEALTH				= 33;
	int		DMV_PROGRESS					= 34;
	int		DMV_ADD							= 35;
	int		DMV_REMOVE						= 36;
	int		DMV_COMMENT						= 37;
	int		DMV_AUTO_DISCOVERY				= 38;
	int		DMV_RESCAN						= 39;
	int		DMV_MANAGE						= 40;
	int		DMV_SCRIPT						= 41;
	int		DMV_HELP						= 42;
	int		DMV_ALERTS						= 43;
	int 	DMV_FOCUS						= 44;

	//
	// Tools Broker
	//
	int		TOOLS_BROKER					= 45;
	
	//
	// Persistent Monitor
	//
	int		DMV_PM							= 46;
	/**
	 * Labelled "System Logger Errors" in the table.
	 */
	int		LOGGER_ERRORS					= 47;

	//
	// Open View integration module
	//
	int		OVW_INTGR						= 48;
	
	//
	// Agent Full Detail
	//
	int		AGENT_FULL_DETAIL				= 49;
	
	//
	// Huron Discovery Tool
	//
	int     HURON_DCT_SNMP					= 50;
	/**
	 * Identifiers 50 to 58 have descriptions starting with "~" and ending in "-- deprecated", yet
	 * they keep both their values and their table entries. Removing those entries would shift
	 * every later entry down, so index and identifier would no longer match from 50 on.
	 */
	int 	HURON_DCT_GUI					= 51;
	int 	HURON_DCT_ERROR					= 52;
	int 	DCT_MAIN						= 53;
	int 	DCT_COPYSET						= 54;
	int 	DCT_SNMP						= 55;
	int 	DCT_DATASTORE					= 56;
	int 	DCT_SELECT						= 57;
	int 	DCT_TRANSPORT					= 58;

	/**
	 * From 59 to 67 each identifier has a short label of its own, with no sharing between
	 * neighbours.
	 */
	int		STATE_CAPTURE					= 59;
	int		RESET_CONTROLLER				= 60;
	int		INCREASE_CAPACITY				= 61;
	int		RLS								= 62;
	int 	SNAPSHOT						= 63;
	int 	RVM								= 64;
	int 	CFG								= 65;
	int 	CSD_CONFIG_TOOL					= 66;
	int 	FTP_CLIENT						= 67;
	/**
	 * JSNMP, JSNMP_IN and JSNMP_OUT at 68 to 70 follow the JRPC pattern of a general category plus
	 * separate in and out categories, each with its own label.
	 */
	int		JSNMP							= 68;
	int 	JSNMP_IN						= 69;
	int		JSNMP_OUT						= 70;
	int		VOLUME_COPY_WIZARD				= 71;
	int		VOLUME_COPY_MANAGER				= 72;
	int		CSD_DISCOVERY					= 73;
	int		CSD_POLL_TRAP					= 74;
	int		CSD_MAIN						= 75;
	int		CSD_ALERT						= 76;
	/**
	 * REC_PROF and REC_PROF_DIFFS have distinct labels, unlike the earlier base and detail pairs.
	 */
	int		REC_PROF						= 77;
	int		REC_PROF_DIFFS					= 78;
	//
	// Always last
	//
	int		ALL_ERRORS						= 79;
	/**
	 * 80 is the highest identifier and the last table entry, so the table holds 81 entries and
	 * indices 0 through TRACE_COMPONENTS.length - 1 cover every identifier.
	 */
	int		MEMORY_USAGE					= 80;
	
	/**
	 * Each row passes the identifier first, then the short label, then the description. The row
	 * for identifier n must stay at index n: for example, row 47 is LOGGER_ERRORS because 47 rows
	 * come before it. Rows cannot be reordered, inserted mid-table or removed without renumbering
	 * the constants to match.
	 */
	final TraceComponent TRACE_COMPONENTS[] = 
	{	
		new TraceComponent(JAL,				"JAL",					"JAL"),
		new TraceComponent(JAL_DETAIL,		"JAL",					"JAL Detail"),
		new TraceComponent(AGENT,			"Agent",				"RPC-UTM Agent"),
		new TraceComponent(AGENT_DETAIL,	"Agent",				"RPC-UTM Agent Detail"),
		new TraceComponent(JRPC,			"JRPC",					"JRPC"),
		new TraceComponent(JRPC_IN,			"JRPC-In", 				"JRPC Raw Data In"),
		new TraceComponent(JRPC_OUT,		"JRPC-Out",				"JRPC Raw Data Out"),
		new TraceComponent(DMV_ERRORS,		"DMV Errors",			"DMV Errors and Exceptions"),
		new TraceComponent(SAM_MAIN,		"SAM Main",				"SAM Main"),
		new TraceComponent(SAM_MAIN_PHYSICAL,"SAM Physical",		"SAM Main Physical View"),
		new TraceComponent(CREATEVOLUME,	"CreateVol",			"Create Volume"),
		new TraceComponent(EVENTVIEWER,		"EventViewer",			"Event Viewer"),
		new TraceComponent(PERFMON,			"PerfMon",				"Performance Monitor"),
		new TraceComponent(PERFMON_DETAIL,	"PerfMon",				"Performance Monitor Detail"),
		new TraceComponent(RECGURU,			"RecGuru",				"Recovery Guru"),
		new TraceComponent(SCRIPT,			"ScriptEngine",			"Script Engine"),
		new TraceComponent(DOWNLOAD,		"Download",				"Download"),
		new TraceComponent(POOLS,			"StoragePools",			"Storage Pools"),
		new TraceComponent(POOLS_DETAIL,	"StoragePools",			"Storage Pools Detail"),
		new TraceComponent(NP_GENERAL,		"NodeProvider",			"DMV Internal: General"),
		new TraceComponent(NP_LM,			"NP-LM",				"DMV Internal: Link Monitor"),
		new TraceComponent(NP_SAI,			"NP-Device",			"DMV Internal: Device Interaction"),
		new TraceComponent(DATASTORE,		"DataStore",			"DMV Internal: Data Store"),
		new TraceComponent(SADEVICECOUPLER,	"SADeviceCoupler",		"SADeviceCoupler"),
		new TraceComponent(SASTATUSMONITOR,	"SAStatusMonitor",		"SAStatusMonitor"),
		new TraceComponent(DMV_NODE_STATES,	"DMV Node State",		"DMV Events: Node State"),
		new TraceComponent(DMV_EDGE_STATES,	"DMV Edge State",		"DMV Events: Edge State"),
		new TraceComponent(DMV_DOMAIN_CHANGES,"DMV Domain Change",	"DMV Events: Domain Changes"),
		new TraceComponent(DMV_PROGRESS_EVENTS,"DMV Progress Evt",	"DMV Events: Progress"),
		new TraceComponent(DMV_ALERT_EVENTS,"DMV Alert Evt",		"DMV Events: Alerts"),	
		new TraceComponent(DMV_ACTIONS,		"DMV Menus",			"DMV Display: Toolbar and Menus"),
		new TraceComponent(DMV_TREE,		"DMV Tree",				"DMV Display: Tree"),
		new TraceComponent(DMV_TABLE,		"DMV Table",			"DMV Display: Table"),
		new TraceComponent(DMV_OVERALL_HEALTH,"DMV Health",			"DMV Display: Overall Health"),			
		new TraceComponent(DMV_PROGRESS,	"DMV Progress",			"DMV Display: Progress Label/Bar"),
		new TraceComponent(DMV_ADD,			"DMV Add",				"DMV Op: Add Device"),			
		new TraceComponent(DMV_REMOVE,		"DMV Remove",			"DMV Op: Remove Device"),
		new TraceComponent(DMV_COMMENT,		"DMV Comment",			"DMV Op: Edit Comment"),		
		new TraceComponent(DMV_AUTO_DISCOVERY,"DMV AutoDisc",		"DMV Op: Automatic Discovery"),			
		new TraceComponent(DMV_RESCAN,		"DMV Rescan",			"DMV Op: Rescan Server"),
		new TraceComponent(DMV_MANAGE,		"DMV Manage",			"DMV Op: Manage Device"),	
		new TraceComponent(DMV_SCRIPT,		"DMV Script",			"DMV Op: Script Launch"),		
		new TraceComponent(DMV_HELP,		"DMV Help",				"DMV Op: Online Help"),
		new TraceComponent(DMV_ALERTS,		"DMV Alert", 			"DMV Op: Alert Setting"),
		new TraceComponent(DMV_FOCUS,		"DMV Focus", 			"DMV: Focus Request Attempts"),
		new TraceComponent(TOOLS_BROKER, 	"Tools Broker", 		"Tools Broker"),
		new TraceComponent(DMV_PM, 			"DMV Persistent Monitor","DMV Persistent Monitor"),
		new TraceComponent(LOGGER_ERRORS, 	"System Logger Errors", "System Logger Errors and Exceptions"),
		new TraceComponent(OVW_INTGR, 		"OVW Integration", 		"OpenView Integration"),
		new TraceComponent(AGENT_FULL_DETAIL, "Agent", 				"RPC-UTM Agent Full Detail"),
		new TraceComponent(HURON_DCT_SNMP,  "DCT Main-old",			"~ Huron Config: SNMP -- deprecated"),
		new TraceComponent(HURON_DCT_GUI,   "DCT Main-old",			"~ Huron Config: GUI -- deprecated"),
		new TraceComponent(HURON_DCT_ERROR, "DCT Main-old",			"~ Huron Config: Error -- deprecated"),
		new TraceComponent(DCT_MAIN,        "DCT Main",			    "~ Huron Config: Main Window -- deprecated"),
		new TraceComponent(DCT_COPYSET,     "DCT Copyset",			"~ Huron Config: Copyset Ops -- deprecated"),
		new TraceComponent(DCT_SNMP,        "DCT SNMP",				"~ Huron Config: SNMP -- deprecated"),
		new TraceComponent(DCT_DATASTORE,   "DCT Datastore",		"~ Huron Config: Datastore Ops -- deprecated"),
		new TraceComponent(DCT_SELECT,      "DCT Select Huron",		"~ Huron Config: Huron Selection -- deprecated"),
		new TraceComponent(DCT_TRANSPORT,   "DCT Transport",		"~ Huron Config: Transport -- deprecated"),
		new TraceComponent(STATE_CAPTURE,   "State Capture",		"State Capture"),
		new TraceComponent(RESET_CONTROLLER,"Reset Cntrl",			"Reset Controller"),
		new TraceComponent(INCREASE_CAPACITY,"Increase Capacity", 	"Increase Capacity"),
		new TraceComponent(RLS,				"RLS",					"RLS"),
		new TraceComponent(SNAPSHOT,		"Snapshot", 			"Create Snapshot"),
		new TraceComponent(RVM, 			"Remote Volume Mirroring", "Remote Volume Mirroring"),
		new TraceComponent(CFG, 			"Configuration Replication", "Configuration Replication"),
		new TraceComponent(CSD_CONFIG_TOOL, "CSD Config", 			"CSD Config File Editor"),
		new TraceComponent(FTP_CLIENT, 		"FTP Client", 			"CSD FTP Client"),
		new TraceComponent(JSNMP, 			"JSNMP", 				"JSNMP General"),
		new TraceComponent(JSNMP_IN, 		"JSNMP_IN", 			"JSNMP Raw In Message"),
		new TraceComponent(JSNMP_OUT, 		"JSNMP_OUT", 			"JSNMP Raw Out Message"),
		new TraceComponent(VOLUME_COPY_WIZARD,"Volume Copy Wizard", "Volume Copy Wizard"),	
		new TraceComponent(VOLUME_COPY_MANAGER,"Volume Copy Manager","Volume Copy Manager"),							
		new TraceComponent(CSD_DISCOVERY, 	"CSD DISCOVERY", 		"CSD Discovery"),
		new TraceComponent(CSD_POLL_TRAP, 	"CSD POLL AND TRAP", 	"CSD Polling and Trap"),
		new TraceComponent(CSD_MAIN, 		"CSD MAIN", 			"CSD Main Window"),
		new TraceComponent(CSD_ALERT, 		"CSD ALERT", 			"CSD Alert"),
		new TraceComponent(REC_PROF,		"RECOVERY_PROFILE", 	"Recovery Profile"),
		new TraceComponent(REC_PROF_DIFFS, 	"RECOVERY_PROFILE_DIFFS", "Recovery Profile Diffs"),
		new TraceComponent(ALL_ERRORS,		"ALL ERRORS", 			"All Errors and Exceptions"),
		new TraceComponent(MEMORY_USAGE,	"Memory Usage", 		"Memory Usage")
	};
}
