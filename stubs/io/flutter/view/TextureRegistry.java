// Stand-in for the Flutter embedding's TextureRegistry: only SurfaceTexture entries, which is all the
// callers create.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        long id();

        SurfaceTexture surfaceTexture();

        void release();
    }
}
