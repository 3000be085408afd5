// Stand-in for Fabric API's WorldRenderEvents (stubs/: Fabric is the host and is not served here).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/** Fired on the render thread when the world has been drawn for a frame. */
public final class WorldRenderEvents {
    public static final Event<End> END = new Event<>();

    private WorldRenderEvents() {
    }

    public interface End {
        void onEnd(Object context);
    }
}
