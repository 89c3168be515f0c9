/*
 * Returns "old" until the hot-swapped patch's copy returns "new".
 */
package com.zoho.delta.agent;

/** A class of the running program that HotSwapTest's patch replaces. */
public class HotSwapTarget
{
	public static String value()
	{
		return "old";
	}
}
