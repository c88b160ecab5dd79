/*
 * Declares the sign-in service: init takes the game callbacks once, and every other call takes the
 * provider it concerns, so each provider is queried and driven separately.
 */
package com.soldelin.core.singlesignon;

import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;

/**
 * The sign-in service that SingleSignOnUnityToNative calls for each provider.
 */
public interface ISingleSignOnService {
    /**
     * Takes the callbacks through which sign-in events are reported.
     */
    void init(IGameCallbacks gameCallbacks);

    String getVerificationSignature(SingleSignOnProvider provider);

    String getPlayerId(SingleSignOnProvider provider);

    String getPlayerDisplayName(SingleSignOnProvider provider);

    String getPlayerEmail(SingleSignOnProvider provider);

    boolean isAuthenticated(SingleSignOnProvider provider);

    boolean isProviderAvailable(SingleSignOnProvider provider);

    void signOut(SingleSignOnProvider provider);

    void authenticate(SingleSignOnProvider provider, boolean isActiveSignIn, boolean requestEmail, String webClientId);
}
