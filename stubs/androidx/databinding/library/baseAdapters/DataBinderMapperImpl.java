package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

/**
 * Stand-in for the data-binding base adapters' generated DataBinderMapperImpl
 * (androidx.databinding:databinding-adapters, not served by any reachable registry): it maps no
 * layouts and has no dependencies.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
}
