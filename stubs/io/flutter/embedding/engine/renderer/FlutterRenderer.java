// Stand-in for the Flutter embedding's FlutterRenderer, reduced to its texture registry: each entry
// wraps a real android.graphics.SurfaceTexture; ids count up from 0. Nothing is drawn.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

import java.util.concurrent.atomic.AtomicLong;

import io.flutter.view.TextureRegistry;

public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextTextureId = new AtomicLong();

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        long id = nextTextureId.getAndIncrement();
        return new Entry(id, new SurfaceTexture((int) id));
    }

    private static final class Entry implements SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture surfaceTexture;
        private boolean released;

        Entry(long id, SurfaceTexture surfaceTexture) {
            this.id = id;
            this.surfaceTexture = surfaceTexture;
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public SurfaceTexture surfaceTexture() {
            return surfaceTexture;
        }

        /** Releases the SurfaceTexture once; later calls do nothing. */
        @Override
        public synchronized void release() {
            if (!released) {
                released = true;
                surfaceTexture.release();
            }
        }
    }
}
