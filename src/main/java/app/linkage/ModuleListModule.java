package app.linkage;

public class ModuleListModule extends Module3 {
	public ModuleListModule() {
		super("ModuleListModule", -1, Category.RENDER);
	}
}
