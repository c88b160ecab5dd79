package com.soldelin.core.frontend.notifications;

import android.app.Fragment;
import android.os.Bundle;

import com.soldelin.core.frontend.notifications.wrapper.FirebaseMessagingHandler;

/**
 * Attached to the Unity activity by NotificationsService.init; tells whether the activity was
 * opened by tapping a notification, whose message the activity's intent then carries.
 */
public class NotificationsFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseMessagingHandler.onActivityStarted(getActivity().getIntent().getExtras());
    }
}
