/*
 * Plays a full-screen splash animation on its own thread, then switches to MainMenu2. run waits
 * until the canvas is shown and loads a zip-packed resource, taking one entry as the logo and
 * another as a sound. It then slides the logo's rows in from both sides, flashes, holds and fades
 * the logo out. All drawing goes into an off-screen image through fill and buffer, and paint only
 * copies that image. Any exception ends the animation early, but the sound is still closed and the
 * menu still shown.
 */
package app.image;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class SplashScreen extends Canvas implements Runnable
{
    public static boolean showOnStart = false;

    private int width;
    private int height;
    private Image image;
    private Graphics buffer;


    protected SplashScreen()
    {
        setFullScreenMode(true);

        width = getWidth();
        height = getHeight();

        image = Image.createImage(width, height);
        buffer = image.getGraphics();

        Thread thread = new Thread(this);
        thread.start();
    }
    protected void paint(Graphics g)
    {
        g.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
    }
    public void run()
    {
        PlayerControl sound = null;

        try
        {
            // Without a splash resource run ends at once: it must not switch to the menu before this
            // screen is shown, or the splash would cover the menu.
            while(!isShown())
                Thread.sleep(10);

            fill(0x000000);

            String fileName = new String(AppMain.pathPrefix) + new String(new byte[]
            {
                    112, 114, 111, 109, 116, 46, 114, 101, 115
            });
            byte[] bytes = AppMain.decodeResource(fileName);
            // Entries are used by position: entry 0 or 2 is the logo image and entry 1 is the
            // sound data.
            Vector vector = ZipExtractor.extract(bytes);
            int index = 0;

            // larger screens use the bigger logo
            int pixels = AppMain.width * AppMain.height;
            // Uses AppMain's width and height, not this canvas's. More than 38720 pixels picks
            // entry 2: 240 × 320 = 76800 does, while 176 × 208 = 36608 keeps entry 0.
            if(pixels > 38720)
                index = 2;

            bytes = (byte[])vector.elementAt(index);

            Image logo = Image.createImage(bytes, 0, bytes.length);
            sound = new PlayerControl((byte[])vector.elementAt(1), new String(new byte[]{97, 117, 100, 105, 111, 47, 97, 109, 114}), 1);
            bytes = null;

            int imageWidth = logo.getWidth();
            int imageHeight = logo.getHeight();

            // Centres the logo; x and y become negative when the logo is larger than the screen.
            int x = (width - imageWidth) / 2;
            int y = (height - imageHeight) / 2;

            // even rows slide in from the left, odd rows from the right
            for(int i = 0; i <= (x + imageWidth); i += 10)
            {
                long start = System.currentTimeMillis();

                fill(0x000000);

                for(int j = 0; j < imageHeight; j += 2)
                {
                    // Even rows are drawn at i - imageWidth and odd rows at width - i. With width
                    // 240 and a 100-pixel logo, x = 70 and i runs from 0 to 170 in steps of 10, so
                    // both halves meet at 70 on the last frame.
                    buffer.drawRegion(logo, 0, j, imageWidth, 1, Sprite.TRANS_NONE, (0 - imageWidth) + i, y + j, Graphics.TOP|Graphics.LEFT);
                }

                for(int j = 1; j < imageHeight; j += 2)
                {
                    buffer.drawRegion(logo, 0, j, imageWidth, 1, Sprite.TRANS_NONE, width - i, y + j, Graphics.TOP|Graphics.LEFT);
                }

                repaint();

                // A frame that took 16 ms or less is followed by a 10 ms sleep; slower frames
                // sleep only 1 ms.
                if((System.currentTimeMillis() - start) <= 16)
                    Thread.sleep(10);
                else
                    Thread.sleep(1);
            }

            // The sound starts only if its player reports ready, right after the slide-in.
            if(sound.isReady())
                sound.start();

            AppMain.display.vibrate(100);

            // A 50 ms white flash, after which the logo stays on black for two seconds.
            fill(0xffffff);
            buffer.drawImage(logo, x, y, Graphics.TOP|Graphics.LEFT);
            repaint();

            Thread.sleep(50);

            fill(0x000000);
            buffer.drawImage(logo, x, y, Graphics.TOP|Graphics.LEFT);
            repaint();

            Thread.sleep(2000);

            // The pixels are copied once, and each fade step overwrites their alpha in place.
            int array[] = new int[imageWidth * imageHeight];
            logo.getRGB(array, 0, imageWidth, 0, 0, imageWidth, imageHeight);

            // fade out by lowering the alpha channel
            for(int i = 255; i > 0; i -= 10)
            {
                long start = System.currentTimeMillis();

                for(int j = 0; j < array.length; j++)
                {
                    int alpha = (array[j] >> 24) & 0xff;
                    // Alpha steps through 255, 245, … 5, which is 26 frames, while red, green and
                    // blue are kept. drawRGB with processAlpha true blends them over the black
                    // fill.
                    array[j] = (i << 24 | ((array[j] >> 16) & 0xff) << 16 | ((array[j] >> 8) & 0xff) << 8 | (array[j] & 0xff));
                }

                fill(0x000000);
                buffer.drawRGB(array, 0, imageWidth, x, y, imageWidth, imageHeight, true);
                repaint();

                if((System.currentTimeMillis() - start) <= 16)
                    Thread.sleep(10);
                else
                    Thread.sleep(1);
            }

            Thread.sleep(1000);
        }
        catch(Exception e)
        {
        }

        if(sound != null)
            sound.close();

        // Reached both after a full animation and after any caught exception.
        AppMain.display.setCurrent(new MainMenu2());
    }
    private void fill(int color)
    {
        buffer.setColor(color);
        buffer.fillRect(0, 0, width, height);
    }
}
