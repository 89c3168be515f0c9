/*
 * Stand-in for the host server's message listener interface, which is not available here: only the
 * member that the agent implements.
 */
package com.adventnet.mfw.message;

public interface MessageListener
{
	void onMessage(Object msg);
}
