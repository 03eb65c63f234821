/*
 * A Gallery with unchanged behaviour, built from code with a Context.
 */
package com.base.ui;

import android.content.Context;
import android.widget.Gallery;

/**
 * 封面式的Gallery
 */
public class GalleryCover extends Gallery {

	public GalleryCover(Context aContext) {
		super(aContext);
	}
}
