/*
 * Reacts to messaging-framework messages: only a Properties message whose "message" property
 * equals "Server Started", ignoring case, is logged and causes a new DeltaAgent to be constructed.
 */
package com.zoho.autoupgrade;

import com.adventnet.mfw.message.MessageListener;
import com.zoho.delta.agent.DeltaAgent;
import com.zoho.delta.agent.DeltaAgentUtil;

import java.util.Properties;
import java.util.logging.Logger;

@Deprecated
public class AutoUpgrade implements MessageListener
{
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();

	@Override
	public void onMessage(Object msg)
	{
		if(msg instanceof Properties && "Server Started".equalsIgnoreCase(((Properties) msg).getProperty("message")))
		{
			LOGGER.info("Server startup notification received in Delta Agent.");
			new DeltaAgent();
		}
	}
}
