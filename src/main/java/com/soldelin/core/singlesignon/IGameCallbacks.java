/*
 * Declares sign-in events, each naming its provider: authentication and signature verification
 * either succeed or fail with an error, and sign-out is reported without one.
 */
package com.soldelin.core.singlesignon;

import com.soldelin.core.singlesignon.vos.SingleSignOnError;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;

/**
 * Sign-in events for the game; SingleSignOnNativeToUnity passes them on to Unity.
 */
public interface IGameCallbacks {
    void onAuthenticationSuccess(SingleSignOnProvider provider);

    void onAuthenticationFailed(SingleSignOnProvider provider, SingleSignOnError error);

    void onVerificationSignatureSuccess(SingleSignOnProvider provider);

    void onVerificationSignatureFailed(SingleSignOnProvider provider, SingleSignOnError error);

    void onSignedOut(SingleSignOnProvider provider);
}
