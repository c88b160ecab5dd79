/*
 * Holds an error sent to Unity and builds it from Android activity results.
 * CreateErrorForActivityResult prefers the status inside a GoogleSignInResult. When that result is
 * null, it falls back to the activity result code. Each path maps the platform code to one of the
 * internal constants, keeps the raw code as NativeErrorCode, and picks a message.
 */
package com.soldelin.core.singlesignon.vos;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;

public class SingleSignOnError
{
	/**
	 * These internal codes are not contiguous and travel to Unity inside error JSON, so changing a
	 * value changes what Unity receives.
	 */
	public static final int SsoErrorNone                   = 0;
	public static final int SsoErrorUnknown                = 1;
	public static final int SsoErrorCancelled              = 2;
	public static final int SsoErrorCommunicationsFailure  = 3;
	public static final int SsoErrorSignInFailed           = 4;
	public static final int SsoErrorAppMisconfigured       = 5;
	public static final int SsoErrorResolutionRequired     = 9;
	public static final int SsoErrorSilentSignInNotPossible= 15;
	public static final int SsoSignOutNeeded               = 16;

	/**
	 * With no SerializedName annotations, Gson writes these public fields under their own names:
	 * ErrorCode, NativeErrorCode and Message.
	 */
	public int ErrorCode;
	public int NativeErrorCode;
	public String Message;

	public SingleSignOnError(int errCode, int errNativeCode, String msg)
	{
		ErrorCode = errCode;
		NativeErrorCode = errNativeCode;
		Message  = msg;
	}

	public static SingleSignOnError CreateErrorForActivityResult(int resultCode, GoogleSignInResult result)
	{
		String      debugMessage																				 = "";
		int					errorCode	        																			 = SingleSignOnError.SsoErrorUnknown;
		int					nativeErrorCode																			 = 0;

		if (result != null)
		{
			// The same status code is used twice, once mapped and once raw; for instance, a
			// network error becomes ErrorCode 3 while NativeErrorCode keeps the platform's own
			// value.
			errorCode            = GoogleSignInStatusCodes2InternalErrorCode(result.getStatus().getStatusCode());
			nativeErrorCode      = result.getStatus().getStatusCode();
			debugMessage         = result.getStatus().getStatusMessage();
		}
		else
		{
			errorCode = GamesActivityResultCodes2InternalErrorCode(resultCode);
			nativeErrorCode = resultCode;

			// The message depends on the mapped code, so only a cancelled activity result gets the
			// user-cancelled text.
			if (errorCode != SingleSignOnError.SsoErrorCancelled)
			{
				debugMessage = "Activity returned in a failure without a GoogleSignInResult. (Please Check the Native Error Code)";
			}
			else
			{
				debugMessage = "User Cancelled the login or permission denied. (Could also be the case that the user cancelled the google play center installation.)";
			}
		}

		return new SingleSignOnError(errorCode, nativeErrorCode, debugMessage);
	}

	static int GamesActivityResultCodes2InternalErrorCode(int resultCode)
	{
		switch (resultCode)
		{
			case Activity.RESULT_CANCELED:
				return SingleSignOnError.SsoErrorCancelled;
			// A license failure and a misconfigured app both collapse to SsoErrorAppMisconfigured
			// (5).
			case com.google.android.gms.games.GamesActivityResultCodes.RESULT_LICENSE_FAILED:
			case com.google.android.gms.games.GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
				return SingleSignOnError.SsoErrorAppMisconfigured;
			case com.google.android.gms.games.GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
				return SingleSignOnError.SsoErrorSignInFailed;
			case com.google.android.gms.games.GamesActivityResultCodes.RESULT_NETWORK_FAILURE:
				return SingleSignOnError.SsoErrorCommunicationsFailure;
			// Any code not listed, including success codes, maps to SsoErrorUnknown (1).
			default:
				return SingleSignOnError.SsoErrorUnknown;
		}
	}

	static int GoogleSignInStatusCodes2InternalErrorCode(int signInStatusCode)
	{
		switch (signInStatusCode)
		{
			// Both the sign-in-specific cancel code and the generic one map to SsoErrorCancelled
			// (2).
			case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
			case CommonStatusCodes.CANCELED:
				return SingleSignOnError.SsoErrorCancelled;
			// SIGN_IN_REQUIRED and RESOLUTION_REQUIRED share SsoErrorResolutionRequired (9).
			case CommonStatusCodes.SIGN_IN_REQUIRED:
			case CommonStatusCodes.RESOLUTION_REQUIRED:
				return SingleSignOnError.SsoErrorResolutionRequired;
			case GoogleSignInStatusCodes.SIGN_IN_FAILED:
			case CommonStatusCodes.INVALID_ACCOUNT:
			case CommonStatusCodes.INTERNAL_ERROR:
			case CommonStatusCodes.INTERRUPTED:
				return SingleSignOnError.SsoErrorSignInFailed;
			case CommonStatusCodes.NETWORK_ERROR:
			case CommonStatusCodes.TIMEOUT:
				return SingleSignOnError.SsoErrorCommunicationsFailure;
			// Neither mapper in this class returns SsoErrorSilentSignInNotPossible (15) or
			// SsoSignOutNeeded (16).
			default:
				return SingleSignOnError.SsoErrorUnknown;
		}
	}
}
