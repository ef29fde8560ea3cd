package com.wellaren;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineExperiments;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Fill what the Robolectric host lacks; the app's own code stays as on a device. */
public class HostShadows {
	/** Robolectric gives the app no native library folder for SoLoader to read. */
	@Implements(SoLoader.class)
	public static class SoLoaderShadow {
		@Implementation
		protected static void init(Context context, int flags) {
			SoLoader.setInTestMode();
		}
	}

	/** Fresco's native memory library does not exist on this host. */
	@Implements(ImagePipelineExperiments.class)
	public static class ImagePipelineExperimentsShadow {
		@Implementation
		protected boolean isNativeCodeDisabled() {
			return true;
		}
	}
}
