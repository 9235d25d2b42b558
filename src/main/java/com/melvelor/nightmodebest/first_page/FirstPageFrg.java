/*
 * A fragment that inflates its layout once and, when the OK image in that layout is tapped, asks
 * the hosting SplashActivity to show an ad. The inflated view is kept in rootView, so a later
 * onCreateView returns the same view instead of inflating again.
 */
package com.melvelor.nightmodebest.first_page;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.melvelor.nightmodebest.R;
import com.melvelor.nightmodebest.SplashActivity;

public class FirstPageFrg extends Fragment {

    private View rootView;
    private ImageView okBtn;
    private SplashActivity context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means the fragment can only be attached to a SplashActivity; any other host
        // throws ClassCastException here.
        this.context = (SplashActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is wired only on first inflation, since a reused rootView already carries
        // it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_first_page, container, false);
            okBtn = (ImageView) rootView.findViewById(R.id.firstPageOkBtn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.showAd();
                }
            });
        }

        return rootView;
    }
}
