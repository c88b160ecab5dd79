package com.soldelin.core.singlesignon.vos;

/**
 * Unity sends and receives these as ordinals, so the order must stay.
 */
public enum SingleSignOnProvider
{
	Google,
	GooglePlayGames
}
