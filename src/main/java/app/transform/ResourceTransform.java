package app.transform;

import android.content.res.Resources;

import b3.k_2;

import request.h_2;

import h2.v_2;

import o2.c0_2;

/**
 * Converts a resource using the supplied Resources, which the constructor checks on creation.
 */
public class ResourceTransform implements ImageTransformation {
	private final Resources resources;

	public ResourceTransform(Resources resources) {
		this.resources = (Resources) k_2.d(resources);
	}

	@Override
	public v_2 transform(v_2 resource, h_2 options) {
		return c0_2.e(this.resources, resource);
	}
}
