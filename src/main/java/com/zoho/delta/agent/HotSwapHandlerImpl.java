/*
 * Implements the installer's HotSwapHandler revert hooks with only a log line each, so a rollback
 * that uses this class restores the classes with no extra step.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.installer.HotSwapHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default hot-swap handler that the rollback runs. A patch may ship its own HotSwapHandlerImpl
 * among its hot-swap classes, which then runs instead; this one has no patch-specific step to undo.
 */
public class HotSwapHandlerImpl implements HotSwapHandler
{
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();

	@Override
	public void revertPostInvoke(Object context)
	{
		LOGGER.log(Level.INFO, "No patch-specific step to undo before the original classes are restored.");
	}

	@Override
	public void revertPreInvoke(Object context)
	{
		LOGGER.log(Level.INFO, "No patch-specific step to undo after the original classes are restored.");
	}
}
