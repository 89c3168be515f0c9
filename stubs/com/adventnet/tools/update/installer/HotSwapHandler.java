/*
 * Stand-in for the Update Manager's hot-swap handler interface, which is not available here: only the
 * members that the agent's rollback calls.
 */
package com.adventnet.tools.update.installer;

public interface HotSwapHandler
{
	/** Runs after a patch's hot-swap classes are loaded again, before the originals are restored. */
	void revertPostInvoke(Object context);

	/** Runs once the original classes are restored. */
	void revertPreInvoke(Object context);
}
