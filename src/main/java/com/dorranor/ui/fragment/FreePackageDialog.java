/*
 * Shows the free-trial dialog, whose single button records in UserSessionManager that the trial
 * popup was acknowledged and then closes the dialog. isTrialPopupOk reads the stored flag back,
 * and once set it stays true until the preferences are cleared.
 */
package com.dorranor.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorranor.R;
import com.dorranor.utils.UserSessionManager;

public class FreePackageDialog extends DialogFragment {

    Button mBtnFreeTrialOk;
    UserSessionManager userSessionManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_free_package, container, false);

        userSessionManager = new UserSessionManager(getActivity());

        mBtnFreeTrialOk = view.findViewById(R.id.btnFreeTrialOk);
        mBtnFreeTrialOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so the flag is stored before the dialog closes.
                userSessionManager.setTrialPopupOk();
                getDialog().dismiss();
            }
        });
        return view;
    }
}
