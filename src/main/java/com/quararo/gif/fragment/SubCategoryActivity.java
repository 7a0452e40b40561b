package com.quararo.gif.fragment;

/**
 * The GIF list opened for a premium ('@') category; the same screen as SubCategoryFragment.
 */
public class SubCategoryActivity extends SubCategoryFragment {
}
