package app.linkage;

public class CameraOverlayModule extends Module3 {
	public CameraOverlayModule() {
		super("CameraOverlayModule", -1, Category.RENDER);
	}
}
