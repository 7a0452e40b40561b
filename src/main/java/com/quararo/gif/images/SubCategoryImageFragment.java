package com.quararo.gif.images;

import com.quararo.gif.fragment.SubCategoryFragment;

/**
 * The images of one category (extra "category"), read from "/Images/<category>"; a tap opens
 * ImageViewFragment. Otherwise the same screen as the GIF list.
 */
public class SubCategoryImageFragment extends SubCategoryFragment {
    @Override
    protected String itemsPath(String category) {
        // The path keeps the category as given, '@' included, although the title drops it:
        // "@Nature" reads "/Images/@Nature".
        return "/Images/" + category;
    }

    @Override
    protected Class<?> viewerClass() {
        return ImageViewFragment.class;
    }
}
