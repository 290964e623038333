/*
 * Empty app-level Glide module; its annotation makes Glide's processor generate the app's Glide
 * API.
 */
package xu.two.tv.app;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule()
public class MyAppGlideModule extends AppGlideModule {

}
