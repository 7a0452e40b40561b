/*
 * Inflates the native ad layout with no parent and looks up each asset view by id once, in the
 * constructor, so callers fill these fields instead of searching the view tree again.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.quararo.gif.R;

/**
 * View binding for res/layout/native_ad.xml (a native ad: its NativeAdView root and the asset
 * views), written by hand in the form the view-binding generator gives.
 */
public final class NativeAdBinding {
    /**
     * rootView and nativeAdView hold the same object: getRoot returns it for adding to a
     * container, and nativeAdView exposes it as a public field under its own name.
     */
    private final NativeAdView rootView;
    public final NativeAdView nativeAdView;
    public final MediaView adMedia;
    public final TextView adHeadline;
    public final TextView adBody;
    public final Button adCallToAction;
    public final ImageView adAppIcon;
    public final RatingBar adStars;
    public final TextView adAdvertiser;

    private NativeAdBinding(NativeAdView rootView) {
        this.rootView = rootView;
        this.nativeAdView = rootView;
        // findViewById gives null for an id the layout lacks; every field is set once here and
        // never changed.
        this.adMedia = rootView.findViewById(R.id.ad_media);
        this.adHeadline = rootView.findViewById(R.id.ad_headline);
        this.adBody = rootView.findViewById(R.id.ad_body);
        this.adCallToAction = rootView.findViewById(R.id.ad_call_to_action);
        this.adAppIcon = rootView.findViewById(R.id.ad_app_icon);
        this.adStars = rootView.findViewById(R.id.ad_stars);
        this.adAdvertiser = rootView.findViewById(R.id.ad_advertiser);
    }

    public NativeAdView getRoot() {
        return rootView;
    }

    public static NativeAdBinding inflate(LayoutInflater inflater) {
        // The cast throws ClassCastException if the layout's root is not a NativeAdView.
        return new NativeAdBinding((NativeAdView) inflater.inflate(R.layout.native_ad, null, false));
    }
}
