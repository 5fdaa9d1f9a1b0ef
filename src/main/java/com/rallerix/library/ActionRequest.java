package com.rallerix.library;

/**
 * An action relayed by another app of the library (BxActionsReceiver); kept and run like any
 * other action.
 */
public class ActionRequest extends ActionStore.Envelope
	{
	}
