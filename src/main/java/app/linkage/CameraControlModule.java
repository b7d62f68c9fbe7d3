package app.linkage;

public class CameraControlModule extends Module3 {
	public CameraControlModule() {
		super("CameraControlModule", -1, Category.RENDER);
	}
}
