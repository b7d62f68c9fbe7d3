// Stand-in for the game's 3-D vector (the host game can't be had): a point that turns in place about the
// x axis (pitch) and the y axis (yaw), as the tracers need for the line's start before the camera.
package app.linkage;

public class Vec3 {
	private double x;
	private double y;
	private double z;

	public Vec3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void rotatePitch(float angle) {
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		double newY = this.y * cos + this.z * sin;
		this.z = this.z * cos - this.y * sin;
		this.y = newY;
	}

	public void rotateYaw(float angle) {
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		double newX = this.x * cos + this.z * sin;
		this.z = this.z * cos - this.x * sin;
		this.x = newX;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getZ() {
		return this.z;
	}
}
