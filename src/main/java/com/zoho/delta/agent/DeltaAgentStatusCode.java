/*
 * Names the agent's status events, each carrying a string code from DA001 to DA029 and a log
 * level, exposed through get and getLogLevel.
 */
package com.zoho.delta.agent;

import java.util.logging.Level;

/**
 * Lists status codes to be used in delta agent and its associated log level
 */
public enum DeltaAgentStatusCode
{
	
	//warnings
	NO_PROXY_DEFINED("DA001"),
	RESOURCE_NOT_REACHABLE("DA002"),

	//addons
	DELTA_AGENT_PRE_START_EVENT("DA003"),
	TIMERTASK_PRE_INIT_EVENT("DA004"),
	
	//consent
	SELFSIGNED_CERTIFICATE_IMPORT_CONSENT("DA005"),
	PENDING_HOTSWAP_PATCH_INSTALLATION("DA006"),
	PENDING_PATCH_INSTALLATION("DA007"),

	// patch selection
	UP_TO_DATE("DA008"),
	NO_PATCH_ROUTE_TO_LATEST("DA009"),
	SHORTEST_PATH("DA010"),

	//patch validation
	PATCH_DOWNLOADED("DA011"),
	CHECKSUM_VALIDATED("DA012"),
	SELF_SIGNED_PATCH_CONSENT("DA013"),
	SELF_SIGNED_PATCH_DELETED("DA014"),
	EULA_CONSENT("DA015"),
	PATCH_INTEGRITY_VERIFIED("DA016"),

	//hotswap related
	PATCH_HOTSWAP_ATTEMPT_SKIPPED("DA017"),
	PATCH_HOTSWAP_CONSENT("DA018"),
	PATCH_HOTSWAP_SUCCESS("DA019"),
	PATCH_HOTSWAP_FAILED("DA020"),

	//scheduling related events
	PATCH_INSTALLER_TASK_CANCELLED("DA021"),
	PATCH_INSTALLER_TASK_SKIPPED("DA022"),
	SCHEDULE_DATE_AHEAD("DA023"),
	PATCH_INSTALLER_TASK_SCHEDULED("DA024"),
	PATCH_REMINDER_TASK_SCHEDULED("DA025"),
	REMINDER_TASK_NOTIFICATION("DA026"),
	PATCH_INSTALLATION_RESCHEDULED("DA027"),

	//errors
	PATCH_HOTSWAP_REVERTED("DA028"),
	PATCH_INSTALLATION_ABORTED("DA029");

	private final String code;
	private final Level level;

	DeltaAgentStatusCode(String code)
	{
		this.code = code;
		// The level is chosen from the code string, not the constant: DA002, DA020, DA028 and
		// DA029 are SEVERE and all others INFO, so RESOURCE_NOT_REACHABLE (DA002) logs as SEVERE
		// while NO_PROXY_DEFINED (DA001) logs as INFO. Changing a constant's code means checking
		// this switch.
		switch(code)
		{
			case "DA002":
			case "DA020":
			case "DA028":
			case "DA029": this.level = Level.SEVERE;
				      break;
			default :
				      this.level = Level.INFO;
				      break;
		}
	}

	public String get()
	{
		return code;
	}

	public Level getLogLevel()
	{
		return level;
	}
}
