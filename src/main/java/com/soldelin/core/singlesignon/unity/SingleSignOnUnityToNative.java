/*
 * Receives calls from Unity and forwards them to a single ISingleSignOnService, which reports back
 * through a SingleSignOnNativeToUnity instance. One lazily created shared instance holds both
 * objects. setListener (or setListenerTesting) must run first: it builds the callbacks and the
 * service and passes the callbacks to init. Every other method dereferences those fields and
 * throws NullPointerException if called earlier. Providers arrive as int ordinals and are mapped
 * back to enum constants.
 */
package com.soldelin.core.singlesignon.unity;

import com.soldelin.core.singlesignon.ISingleSignOnService;
import com.soldelin.core.singlesignon.SingleSignOnService;
import com.soldelin.core.singlesignon.log.Logger;
import com.soldelin.core.singlesignon.log.UnityLogger;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;

public class SingleSignOnUnityToNative
{

	static SingleSignOnUnityToNative _singleton;
	ISingleSignOnService _signOnService;
	SingleSignOnNativeToUnity _unityCallbacks;

	/**
	 * Synchronized so that two threads making the first call concurrently still get one shared
	 * instance.
	 */
	public static synchronized SingleSignOnUnityToNative sharedInstance()
	{

		if (_singleton == null)
		{
			_singleton = new SingleSignOnUnityToNative();
		}

		return _singleton;
	}

	private static SingleSignOnProvider intToProvider(int providerId)
	{
		// The id indexes the enum in declaration order, mirroring providerToString; for example 0
		// yields the first constant, and an out-of-range id throws ArrayIndexOutOfBoundsException.
		return SingleSignOnProvider.values()[providerId];
	}

	// Call Api Methods From Unity
	public void setListener(String listener)
	{
		// Only the first call builds the service; later calls with a different listener name leave
		// the original listener in place.
		if (_signOnService == null)
		{
			_unityCallbacks = new SingleSignOnNativeToUnity(listener);
			_signOnService = new SingleSignOnService();
			_signOnService.init(_unityCallbacks);
		}

		// Runs on every call, even when the service already existed.
		Logger.SetLogger(new UnityLogger());
	}

	// Same as setListener, but leaves the logger unchanged; used by tests.
	void setListenerTesting(String listener)
	{
		if (_signOnService == null)
		{
			_unityCallbacks = new SingleSignOnNativeToUnity(listener);
			_signOnService = new SingleSignOnService();
			_signOnService.init(_unityCallbacks);
		}
	}

	public String getListener()
	{
		// Throws NullPointerException if no listener has been set yet.
		return _unityCallbacks.getListener();
	}

	public String getVerificationSignature(int providerId)
	{
		return _signOnService.getVerificationSignature(intToProvider(providerId));
	}

	public String getPlayerId(int providerId)
	{
		return _signOnService.getPlayerId(intToProvider(providerId));
	}

	public String getPlayerDisplayName(int providerId)
	{
		return _signOnService.getPlayerDisplayName(intToProvider(providerId));
	}

	public String getPlayerEmail(int providerId)
	{
		return _signOnService.getPlayerEmail(intToProvider(providerId));
	}

	public boolean isAuthenticated(int providerId)
	{
		return _signOnService.isAuthenticated(intToProvider(providerId));
	}

	public boolean isProviderAvailable(int providerId)
	{
		return _signOnService.isProviderAvailable(intToProvider(providerId));
	}

	public void signOut(int providerId)
	{
		_signOnService.signOut(intToProvider(providerId));
	}

	public void authenticate(int providerId, boolean isActiveSignIn, boolean requestEmail, String webClientId)
	{
		// The flags and client id pass through unchanged; results come back asynchronously through
		// the callbacks, not as a return value.
		_signOnService.authenticate(intToProvider(providerId), isActiveSignIn, requestEmail, webClientId);
	}
}
