/*
 * Relays sign-on outcomes from native code to a Unity GameObject through UnitySendMessage, which
 * invokes a method by name on the GameObject whose name was given at construction. Success and
 * sign-out callbacks send only the provider's enum ordinal as a decimal string. Failure callbacks
 * wrap the provider and error in SingleSignOnErrorJson and send it as JSON. One Gson instance is
 * built in the constructor, with a custom adapter for SingleSignOnProvider, and is reused for
 * every failure message.
 */
package com.soldelin.core.singlesignon.unity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldelin.core.singlesignon.IGameCallbacks;
import com.soldelin.core.singlesignon.log.Logger;
import com.soldelin.core.singlesignon.unity.json.SingleSignOnErrorJson;
import com.soldelin.core.singlesignon.unity.json.SingleSignOnProviderSerializer;
import com.soldelin.core.singlesignon.vos.SingleSignOnError;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;
import com.unity3d.player.UnityPlayer;

public class SingleSignOnNativeToUnity implements IGameCallbacks
{
	/**
	 * These strings are the method names Unity invokes on the listener GameObject, so the
	 * Unity-side script must declare methods with exactly these names.
	 */
	public static final String SSO_Unity_AuthenticationSuccess = "SSO_Unity_AuthenticationSuccess";
	public static final String SSO_Unity_AuthenticationFailed = "SSO_Unity_AuthenticationFailed";
	public static final String SSO_Unity_SignatureSuccess = "SSO_Unity_SignatureSuccess";
	public static final String SSO_Unity_SignatureFailed = "SSO_Unity_SignatureFailed";
	public static final String SSO_Unity_SignedOut = "SSO_Unity_SignedOut";

	private final String _listenerGameObject;
	private final Gson gson;

	public SingleSignOnNativeToUnity(String listener)
	{
		_listenerGameObject = listener;
		final GsonBuilder gsonBuilder = new GsonBuilder();
		// The adapter decides how the Provider field inside failure JSON is written; success
		// messages bypass it and use providerToString instead.
		gsonBuilder.registerTypeAdapter(SingleSignOnProvider.class, new SingleSignOnProviderSerializer());
		this.gson = gsonBuilder.create();
	}

	public String getListener()
	{
		return _listenerGameObject;
	}

	// Callbacks To Unity
	@Override
	public void onAuthenticationSuccess(SingleSignOnProvider provider)
	{
		// For a provider whose ordinal is 1, Unity receives the string "1".
		sendMessageToUnity(SSO_Unity_AuthenticationSuccess, providerToString(provider));
	}

	@Override
	public void onAuthenticationFailed(SingleSignOnProvider provider, SingleSignOnError error)
	{
		SingleSignOnErrorJson errorJson = new SingleSignOnErrorJson(provider, error);
		// The payload is a JSON object with "Error" and "Provider" keys, built by the same Gson
		// instance set up in the constructor.
		sendMessageToUnity(SSO_Unity_AuthenticationFailed, gson.toJson(errorJson));
	}

	@Override
	public void onVerificationSignatureSuccess(SingleSignOnProvider provider)
	{
		sendMessageToUnity(SSO_Unity_SignatureSuccess, providerToString(provider));
	}

	@Override
	public void onVerificationSignatureFailed(SingleSignOnProvider provider, SingleSignOnError error)
	{
		SingleSignOnErrorJson errorJson = new SingleSignOnErrorJson(provider, error);
		sendMessageToUnity(SSO_Unity_SignatureFailed, gson.toJson(errorJson));
	}

	@Override
	public void onSignedOut(SingleSignOnProvider provider)
	{
		sendMessageToUnity(SSO_Unity_SignedOut, providerToString(provider));

	}

	private void sendMessageToUnity(String method, String message)
	{
		// A null listener is only logged; the send below still goes ahead with it.
		if (_listenerGameObject == null)
			Logger.error("SSO_Native", "Listener is null, did you set it?");
		UnityPlayer.UnitySendMessage(_listenerGameObject, method, message);
	}

	private static String providerToString(SingleSignOnProvider singleSignOnProvider)
	{
		// Appending "" turns the ordinal into decimal text, so the enum's declaration order is the
		// format shared with Unity and with intToProvider; a null provider throws
		// NullPointerException here.
		return singleSignOnProvider.ordinal() + "";
	}
}
