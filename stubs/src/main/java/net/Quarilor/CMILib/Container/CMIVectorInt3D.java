// Replacement of the maker's library: a block position without a world.
package net.Quarilor.CMILib.Container;

public class CMIVectorInt3D {

    private int x;
    private int y;
    private int z;

    public CMIVectorInt3D(int x, int y, int z) {
	this.x = x;
	this.y = y;
	this.z = z;
    }

    public int getX() {
	return x;
    }

    public int getY() {
	return y;
    }

    public int getZ() {
	return z;
    }
}
