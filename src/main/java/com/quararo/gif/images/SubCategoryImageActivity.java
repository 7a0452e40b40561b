package com.quararo.gif.images;

/**
 * The image list opened for a premium ('@') category; the same screen as SubCategoryImageFragment.
 */
public class SubCategoryImageActivity extends SubCategoryImageFragment {
}
