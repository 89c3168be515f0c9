/*
 * Stand-in for the Update Manager's parsed PPM descriptor (inf.xml), which is not available here: only
 * the member that the agent calls.
 */
package com.adventnet.tools.update;

public class XmlData
{
	private final String hotSwapHandler;

	public XmlData(String hotSwapHandler)
	{
		this.hotSwapHandler = hotSwapHandler;
	}

	/** The hot-swap handler class named in inf.xml, or null when it names none. */
	public String getHotSwapHandler()
	{
		return hotSwapHandler;
	}
}
