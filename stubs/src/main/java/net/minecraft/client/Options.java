// Stand-in for the Minecraft client (the host): the game options the mod reads.
package net.minecraft.client;

public class Options {
    private volatile CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
