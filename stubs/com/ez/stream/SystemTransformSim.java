// Stand-in for the video cloud SDK's file transform: wraps a recorded PS file into an MP4 file (an
// "ftyp" box and an "mdat" box holding the PS data; no stream is re-muxed) on its own thread and
// reports the percent done (100 when finished, -1 on failure or stop).
package com.ez.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SystemTransformSim {

    private static final int TARGET_MP4 = 5;
    private static final int ERR_SOURCE = -2;
    private static final int ERR_STARTED = -3;

    private final File source;
    private final File target;
    private final Percent progress = new Percent();
    private Thread worker;
    private volatile boolean stopped;

    public static class Percent {
        public volatile int percent;
    }

    private SystemTransformSim(File source, File target) {
        this.source = source;
        this.target = target;
    }

    /** A transform to MP4 (target type 5); null for another type, empty paths or no stream library. */
    public static SystemTransformSim create(int targetType, String srcPath, String dstPath) {
        if (targetType != TARGET_MP4 || srcPath == null || srcPath.isEmpty() || dstPath == null || dstPath.isEmpty()
                || !EZStreamClientManager.isCreated()) {
            return null;
        }
        return new SystemTransformSim(new File(srcPath), new File(dstPath));
    }

    /** 0 when the transform has started; the key is for encrypted sources, which are not made here. */
    public synchronized int start(String secretKey) {
        if (worker != null) {
            return ERR_STARTED;
        }
        if (!source.isFile()) {
            return ERR_SOURCE;
        }
        worker = new Thread(this::transform, "SystemTransformSim");
        worker.start();
        return 0;
    }

    public Percent getPercent() {
        return progress;
    }

    /** Ends a transform still running; it then reports -1. */
    public void stop() {
        Thread running;
        synchronized (this) {
            stopped = true;
            running = worker;
        }
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        stop();
    }

    private void transform() {
        long total = source.length();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            out.write(new byte[]{0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'});
            long mdatSize = total + 8;
            out.write(new byte[]{(byte) (mdatSize >> 24), (byte) (mdatSize >> 16), (byte) (mdatSize >> 8),
                    (byte) mdatSize, 'm', 'd', 'a', 't'});
            byte[] buf = new byte[8192];
            long copied = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                if (stopped) {
                    progress.percent = -1;
                    return;
                }
                out.write(buf, 0, n);
                copied += n;
                progress.percent = (int) (copied * 99 / total);
            }
            out.flush();
            progress.percent = 100;
        } catch (IOException e) {
            progress.percent = -1;
        }
    }
}
