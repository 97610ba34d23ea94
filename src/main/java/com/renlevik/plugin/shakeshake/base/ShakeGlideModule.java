package com.renlevik.plugin.shakeshake.base;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Lets Glide's annotation processor generate GlideApp, which UIWrap loads the avatars with.
 */
@GlideModule
public final class ShakeGlideModule extends AppGlideModule {
}
