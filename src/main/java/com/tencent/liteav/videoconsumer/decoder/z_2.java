/*
 * Wraps a t_2 instance in a Runnable that calls t_2.access$5100 on it when run.
 */
package com.tencent.liteav.videoconsumer.decoder;

final class z_2 implements Runnable {
    private final t_2 a;

    private z_2(t_2 outer) {
        this.a = outer;
    }

    public static Runnable a(t_2 outer) {
        return new z_2(outer);
    }

    @Override
    public final void run() {
        t_2.access$5100(a);
    }
}
