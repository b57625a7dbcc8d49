package unnamed;

/**
 * Small object of several roles, told apart by kind. Kind 23: the game surface's event handler,
 * installed in VkMainSurfaceView.eventHandler; once it is there the render thread polls the
 * network each frame. Kinds 13 and 26 are opaque parameters that the billing code only carries.
 */
public final class SurfaceEventHandler {

    public SurfaceEventHandler(int kind) {
    }
}
