/*
 * Fragment kept alive across activity re-creation, because onCreate turns on instance retention.
 */
package com.novell.messenger.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class RetainedFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRetainInstance(true);
    }
}
