/*
 * Map renderer that draws one cached image, centered on the 128x128 canvas, on its first render
 * call and then skips drawing until setHasRendered clears the flag. The image is held through a
 * SoftReference, so the garbage collector may clear it, in which case the player gets a message
 * instead. The no-argument constructor reads a PNG from the server's world container directory and
 * scales it to 128x128.
 */
package com.Quarilor.CMI.Modules.Images;

import com.Quarilor.CMI.CMI;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.SoftReference;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public class ImageRenderer extends MapRenderer {

    private SoftReference<BufferedImage> cacheImage;

    /**
     * One flag for every player and map using this renderer; the first render call sets it.
     */
    private boolean hasRendered = false;

    public ImageRenderer(BufferedImage cacheImage) {
	this.cacheImage = new SoftReference<BufferedImage>(cacheImage);
    }

    public ImageRenderer() {
	this.cacheImage = new SoftReference<BufferedImage>(getImage());
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {

	if (hasRendered)
	    return;

	if (cacheImage.get() != null) {
	    BufferedImage image = cacheImage.get();
	    // Centers smaller images, for example width 100 gives x = 14; larger images are clamped to
	    // 0.
	    int x = (128 - image.getWidth()) / 2;

	    if (x < 0) {
		x = 0;
	    }

	    int y = (128 - image.getHeight()) / 2;

	    if (y < 0) {
		y = 0;
	    }

	    if (CMI.getInstance().getNMS().getItemInMainHand(player).getType() == Material.MAP) {
		// Turns yaw into a cursor direction: yaw 90 becomes 105, then 465, then back to 105, and
		// 105 / 24 = 4.375 casts to 4.
		float yaw = player.getLocation().getYaw() + 15;
		if (yaw > 180)
		    yaw = yaw - 360;
		yaw = yaw + 360;
		if (yaw > 360)
		    yaw = yaw - 360;
		canvas.getCursors().addCursor(0, 0, (byte) (yaw / 24));
	    }
	    canvas.drawImage(x, y, cacheImage.get());
	    hasRendered = true;
	} else {
	    player.sendMessage(ChatColor.RED + "Attempted to render the image, but the cached image was null!");
	    hasRendered = true;
	}
    }

    public BufferedImage getImage() {
	boolean useCache = ImageIO.getUseCache();
	// Turns off ImageIO's disk cache while reading and restores the previous setting afterwards.
	ImageIO.setUseCache(false);
	BufferedImage image = resize(new Dimension(128, 128));
	ImageIO.setUseCache(useCache);
	return image;
    }

    @SneakyThrows
    public BufferedImage resize(Dimension d) {
	// SneakyThrows lets an IOException from the read escape unchecked.
	BufferedImage rawImage = ImageIO.read(new File(Bukkit.getWorldContainer(), "LT_Craft.png"));
	// Resize Images
	BufferedImage newImage = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
	Graphics2D g = newImage.createGraphics();
	g.drawImage(rawImage, 0, 0, d.width, d.height, null);
	g.dispose();
	return newImage;
    }

    public boolean hasRendered() {
	return hasRendered;
    }

    public void setHasRendered(boolean hasRendered) {
	this.hasRendered = hasRendered;
    }
}
