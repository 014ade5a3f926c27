package zaltevo.versioned.agent;

import zaltevo.logger.LoggerResource;

/**
 * The message catalog of the agent and of SMdevices: the LoggerStrings bundle.
 */
public class AgentResource extends LoggerResource
{
}
