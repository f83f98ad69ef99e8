/*
 * Draws one bitmap centred on the sprite position: setBitmap sets the hot spot to the image
 * centre, and paint subtracts it from the upper 16 bits of mX and mY.
 */
package danger.ui;

public class BitmapSprite extends Sprite
  {

    public void setBitmap(Bitmap image)
      {
        mBitmap = image;
// center image
        mHotSpot.h = mBitmap.getWidth() / 2;
        mHotSpot.v = mBitmap.getHeight() / 2;
      }

    public void paint(Pen pen)
      {
        int x = mX >> 16;
        int y = mY >> 16;
        pen.drawBitmap(x - mHotSpot.h, y - mHotSpot.v, mBitmap);
      }

    Bitmap mBitmap;

    public BitmapSprite()
      {
      }

    public BitmapSprite(Bitmap image)
      {
        setBitmap(image);
      }

  }
