package pl.com.quasavan.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Image producer.
 */
public class ImageProducer {

  private static ImageProducer instance = new ImageProducer();

  private HashMap<String, Image> images = new HashMap<String, Image> ();

  private ClassLoader classLoader;

  private ImageProducer() {
    classLoader = ImageProducer.class.getClassLoader();
  }

  /**
   * Gets the image.
   *
   * @param display the display
   * @param name the name
   * @return the image
   */
  public static Image getImage(Display display, String name) {
    return instance.getImageSynchronized(display, name);
  }

  /**
   * Gets the image synchronized.
   *
   * @param display the display
   * @param name the name
   * @return the image
   */
  private synchronized Image getImageSynchronized(Display display, String name) {
    // The cached image is never handed out. Each call returns a new copy that the caller must
    // dispose, while the cached original stays alive.
    Image image = images.get(name);
    if (image == null) {
      // The cache is keyed by name only, so the display given with the first request owns the
      // cached image.
      InputStream stream = classLoader.getResourceAsStream(name);
      try {
        image = new Image(display, stream);
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException e) {
            // the image is already loaded or the load has failed; nothing more to do
          }
        }
      }
      images.put(name, image);
    }
    return new Image(display, image, SWT.IMAGE_COPY);
  }
}
