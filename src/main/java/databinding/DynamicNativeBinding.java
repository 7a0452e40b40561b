package databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quararo.gif.R;

/**
 * View binding for res/layout/dynamic_native.xml (the fallback "dynamic" ad: one image), written
 * by hand in the form the view-binding generator gives.
 */
public final class DynamicNativeBinding {
    private final FrameLayout rootView;
    public final ImageView adImage;

    private DynamicNativeBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // The field is null if the layout has no view with id ad_image.
        this.adImage = rootView.findViewById(R.id.ad_image);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static DynamicNativeBinding inflate(LayoutInflater inflater) {
        // The view is inflated with no parent and is not attached, so the caller must add
        // getRoot() to a container. The layout's root element must be a FrameLayout, or the cast
        // throws.
        return new DynamicNativeBinding((FrameLayout) inflater.inflate(R.layout.dynamic_native, null, false));
    }
}
