// Stand-in for Fabric API's HudRenderCallback (stubs/: Fabric is the host and is not served here).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/** Fired on the render thread when the HUD is drawn for a frame. */
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>();

    void onHudRender(Object drawContext, float tickDelta);
}
