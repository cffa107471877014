/*
 * Shows one banner image: the fragment inflates its layout, finds the image view, and Picasso
 * loads the URL passed in the "url" argument into it.
 */
package com.minodex.lektz.fragment;

import minodex.UniversitasTerbuka.R;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.helper.LektzUtils;

import com.squareup.picasso.Picasso;

public class BannerFragment extends Fragment {

    private ImageView bannerImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_banner, null);

        this.bannerImage = (ImageView) view.findViewById(R.id.ivBanner);

        // The argument is URL-encoded with encodeUrlPath first, and default_banner shows both
        // while loading and again if the load fails.
        Picasso.with(getActivity())
                .load(LektzUtils.encodeUrlPath(getArguments().getString("url")))
                .placeholder(R.drawable.default_banner)
                .error(R.drawable.default_banner)
                .into(bannerImage);

        return view;
    }
}
